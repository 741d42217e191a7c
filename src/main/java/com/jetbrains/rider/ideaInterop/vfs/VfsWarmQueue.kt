package com.jetbrains.rider.ideaInterop.vfs

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.withUiContext
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.InvalidVirtualFileAccessException
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.newvfs.impl.VfsRootAccess
import com.intellij.util.application
import com.jetbrains.rider.projectView.solutionDirectory
import com.jetbrains.rider.utils.threading.BackgroundProcessQueue
import java.io.File

class VfsWarmQueue(
    private val project: Project, private val filter: VfsWatchRootFilter, private val parent: Disposable
) {
    companion object {
        private val logger = Logger.getInstance(VfsWarmQueue::class.java)
    }

    private data class Item(val warmFile: File, val warmRecursive: Boolean)

    /**
     * Runs on the queue's background worker, one item at a time.
     */
    private val queue = BackgroundProcessQueue<Item> { item ->
        if (application.isInternal || logger.isTraceEnabled) {
            val recursive = if (item.warmRecursive) "recursive" else "flat"
            val message = "Warm '${item.warmFile.path}' $recursive"
            VfsWatchRootHost.reportEventLog(message)
            logger.trace(message)
        }

        // Find the file, refreshing the VFS if needed; nothing to warm if it doesn't exist
        val file = VfsUtil.findFileByIoFile(item.warmFile, true) ?: return@BackgroundProcessQueue

        if (item.warmRecursive) {
            // Recursive watched root, prime the VFS with the whole tree
            VfsIterator.create(project)?.visitChildrenRecursively(file)
        } else {
            // For non-recursive watch roots, only load the children of the root
            try {
                // Reading children is enough to load them into the VFS; the result itself is not
                // needed.
                file.children
            } catch (ex: InvalidVirtualFileAccessException) {
                // Children of an invalid file can't be listed; skip it
            }
        }
    }
    /**
     * Accessed only on the dispatch thread, so a plain HashSet is enough.
     */
    private val warmedFiles = HashSet<File>()

    val isReady: Boolean
        get() = queue.isReady

    fun startup() {
        application.assertIsDispatchThread()
        // Always warm the entire solution directory, recursively
        queue.enqueue(Item(project.solutionDirectory, true))
    }

    fun enqueue(rootFile: File, isRecursive: Boolean) {
        application.assertIsDispatchThread()

        if (!filter.shouldWatch(rootFile)) return

        // Each root is queued at most once, even if a later call asks for a different recursion
        // mode.
        if (warmedFiles.add(rootFile)) {
            // Allow VFS access to this root in unit test mode
            if (application.isUnitTestMode) {
                // The permission is tied to parent and released when parent is disposed.
                VfsRootAccess.allowRootAccess(parent, rootFile.path)
            }
            queue.enqueue(Item(rootFile, isRecursive))
        }
    }

    class VfsWarmQueueStartupActivity : ProjectActivity, DumbAware {
        override suspend fun execute(project: Project) {
            withUiContext(action = VfsWarmQueueVfsWarmQueueStartupActivityExecuteClosure2(project))
        }
    }
}
