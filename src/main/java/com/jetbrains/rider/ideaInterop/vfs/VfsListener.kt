/*
 * Bridges IntelliJ VFS changes to the solution's FileSystemModel. Watch roots arriving through the
 * model's watchRoots map and refresh requests are both recorded in one shared VfsWatchPathTree,
 * which each VfsDeltaCollector reads while turning VFS events into path deltas. A single
 * VfsAsyncListener is registered both as an async file listener and as a VirtualFileManager
 * listener. Deltas that appear between beforeRefreshStart and afterRefreshFinish are buffered and
 * sent as one RdDeltaBatch, while deltas outside a refresh are sent at once.
 */
package com.jetbrains.rider.ideaInterop.vfs

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileManagerListener
import com.intellij.openapi.vfs.impl.BulkVirtualFileListenerAdapter
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.application
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.FileSystemModel
import com.jetbrains.rider.model.RdDelta
import com.jetbrains.rider.model.RdDeltaBatch
import com.jetbrains.rider.model.RdWatchRootInfo
import com.jetbrains.rider.model.fileSystemModel
import com.jetbrains.rider.projectView.solution
import java.io.File

@Service(Service.Level.PROJECT)
class VfsListener(private val project: Project) : LifetimedService() {
    companion object {
        private val logger = Logger.getInstance(VfsListener::class.java)

        fun getInstance(project: Project): VfsListener = project.service()
    }

    class FileSystemModelListener : SolutionExtListener<FileSystemModel> {
        override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: FileSystemModel) {
            // Every change to a watchRoots entry is forwarded; an entry with no new value
            // (newValueOpt null) ends up as VfsWatchRootType.None.
            model.watchRoots.advise(lifetime) { e ->
                getInstance(session.project).updateWatchRoot(e.key, e.newValueOpt)
            }
        }
    }

    class VfsAsyncListener(
        private val fileSystemModel: Lazy<FileSystemModel>,
        private val index: VfsWatchPathTree
    ) : AsyncFileListener, VirtualFileManagerListener {
        // Collects deltas while a VFS refresh is running; null outside of a refresh
        private var accumulator: MutableList<RdDelta>? = null

        /**
         * before() sees the events before the VFS applies them, and after() runs only once they
         * are applied, so the collector observes both sides of each change.
         */
        override fun prepareChange(events: List<VFileEvent>): AsyncFileListener.ChangeApplier {
            val collector = VfsDeltaCollector(index)
            val adapter = BulkVirtualFileListenerAdapter(collector)
            adapter.before(events)

            return object : AsyncFileListener.ChangeApplier {
                override fun afterVfsChange() {
                    application.assertIsDispatchThread()
                    adapter.after(events)

                    val changes: MutableList<RdDelta> =
                        collector.deltas.map { entry -> RdDelta(entry.key, entry.value) }.toMutableList()
                    // Locks the outer listener, the same monitor that refresh start and finish use
                    // to swap the accumulator, so no delta is lost between those steps.
                    synchronized(this@VfsAsyncListener) {
                        if (accumulator != null) accumulator!!.addAll(changes)
                        else fireChanges(changes)
                    }
                }
            }
        }

        override fun beforeRefreshStart(asynchronous: Boolean) {
            application.assertIsDispatchThread()
            synchronized(this) {
                // A second start before a finish keeps the existing buffer, and nothing collected
                // so far is dropped.
                if (accumulator == null) accumulator = ArrayList()
            }
        }

        override fun afterRefreshFinish(asynchronous: Boolean) {
            application.assertIsDispatchThread()
            synchronized(this) {
                // A finish without a matching start passes an empty list, which fireChanges
                // ignores.
                val batchChanges: List<RdDelta> = accumulator ?: mutableListOf<RdDelta>()
                fireChanges(batchChanges)
                accumulator = null
            }
        }

        fun fireChanges(batchChanges: List<RdDelta>) {
            // Empty batches are never sent to the model.
            if (!batchChanges.any()) return
            if (logger.isTraceEnabled) {
                batchChanges.forEach { vfsDelta ->
                    logger.trace("${vfsDelta.type} '${vfsDelta.path}'")
                }
            }

            val batch = RdDeltaBatch(batchChanges)
            // The model is looked up lazily, on the first non-empty batch, not when the service is
            // built.
            fileSystemModel.value.change.fire(batch)
        }
    }


    private fun resolveFileSystemModel(): FileSystemModel {
        return project.solution.fileSystemModel
    }

    private val index = VfsWatchPathTree()

    fun dump(): String = index.dump()

    fun startRefreshRequest(file: File) {
        logger.trace("StartRefreshRequest: $file")
        index.addRequestedFile(file)
    }

    fun finishRefreshRequest(file: File) {
        logger.trace("FinishRefreshRequest: $file")
        index.removeRequestedFile(file)
    }

    private fun updateWatchRoot(path: String, rootInfo: RdWatchRootInfo?) {
        application.assertIsDispatchThread()
        // Watch-root updates that arrive after the project has closed are ignored.
        if (!project.isOpen) return

        val file = File(path)
        // For example, a removed entry gives None, isRecursive true gives Recursive, and false
        // gives Flat.
        val type: VfsWatchRootType =
            if (rootInfo == null) VfsWatchRootType.None
            else if (rootInfo.isRecursive) VfsWatchRootType.Recursive
            else VfsWatchRootType.Flat

        index.setWatchRoot(file, type)
    }

    /**
     * Declared after index, so the listener receives the already initialized tree.
     */
    private val listener = VfsAsyncListener(lazy { resolveFileSystemModel() }, index)

    init {
        // Both registrations are tied to this disposable, so both end when the service lifetime
        // terminates.
        val component = serviceLifetime.createNestedDisposable("VfsListener")
        val vfManager = VirtualFileManager.getInstance()
        vfManager.addAsyncFileListener(listener, component)
        vfManager.addVirtualFileManagerListener(listener, component)
    }
}
