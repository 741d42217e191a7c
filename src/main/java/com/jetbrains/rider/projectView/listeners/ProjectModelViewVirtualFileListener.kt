/*
 * Turns file system changes into refreshes of the project model view, batched by parent folder.
 * Bulk VFS events are split into per-file callbacks, and each affected parent folder is queued in
 * the project-level UpdateService. A coroutine on the EDT waits for the workspace model, debounces
 * signals by 300 ms, then drains the queue and refreshes the matching entities and folder nodes.
 * flush drains the queue at once, without waiting for the debounce.
 */
package com.jetbrains.rider.projectView.listeners

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileCopyEvent
import com.intellij.openapi.vfs.VirtualFileEvent
import com.intellij.openapi.vfs.VirtualFileListener
import com.intellij.openapi.vfs.VirtualFileMoveEvent
import com.intellij.openapi.vfs.VirtualFilePropertyEvent
import com.intellij.openapi.vfs.impl.BulkVirtualFileListenerAdapter
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rider.projectView.ProjectModelViewUpdater
import com.jetbrains.rider.projectView.workspace.getProjectModelEntities
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow

class ProjectModelViewVirtualFileListener(private val project: Project) :
    BulkFileListener, VirtualFileListener {
    /**
     * Replays each bulk VFileEvent as the matching single-file callback on this listener.
     */
    private val adapter = BulkVirtualFileListenerAdapter(this)
    override fun after(events: List<VFileEvent>) {
        adapter.after(events)
    }

    override fun fileCreated(event: VirtualFileEvent) = queueUpdateForParent(event.file.parent)
    override fun fileDeleted(event: VirtualFileEvent) = queueUpdateForParent(event.file.parent)
    /**
     * A move changes the listing of both folders, so both are queued.
     */
    override fun fileMoved(event: VirtualFileMoveEvent) {
        queueUpdateForParent(event.newParent)
        queueUpdateForParent(event.oldParent)
    }

    override fun fileCopied(event: VirtualFileCopyEvent) = queueUpdateForParent(event.file.parent)
    override fun contentsChanged(event: VirtualFileEvent) = queueUpdateForParent(event.file.parent)

    /**
     * Only renames are queued; other property changes leave the view untouched.
     */
    override fun propertyChanged(event: VirtualFilePropertyEvent) {
        if (event.propertyName == "name") {
            queueUpdateForParent(event.file.parent)
        }
    }

    private fun queueUpdateForParent(virtualFile: VirtualFile?) {
        // A file with no parent, such as a file system root, queues nothing.
        if (virtualFile == null) return
        project.service<UpdateService>().queueUpdate(virtualFile)
    }

    @Service(Service.Level.PROJECT)
    class UpdateService(val project: Project, coroutineScope: CoroutineScope) {

        /**
         * Carries only a wake-up signal. With one replay slot and DROP_OLDEST, tryEmit never
         * fails, and a burst of signals collapses into one.
         */
        private val updateFlow = MutableSharedFlow<Unit>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        /**
         * Holds the parent folders waiting for a refresh. Being a set, it keeps each folder once,
         * however many events name it. It is touched only from EDT methods.
         */
        private val queue = HashSet<VirtualFile>()

        init {
            coroutineScope.launch(Dispatchers.EDT) {
                // Load the workspace model off the EDT before handling any updates.
                withContext(Dispatchers.Default) {
                    project.serviceAsync<WorkspaceModel>()
                }

                updateFlow
                    .debounce(300.milliseconds)
                    .collectLatest {
                        val workspaceModel = project.serviceAsync<WorkspaceModel>()
                        processQueue(workspaceModel)
                    }
            }

            // The replayed signal is kept until the collector subscribes, so one pass runs once
            // the workspace model has loaded.
            updateFlow.tryEmit(Unit)
        }

        @RequiresEdt
        fun queueUpdate(virtualFile: VirtualFile) {
            queue.add(virtualFile)
            updateFlow.tryEmit(Unit)
        }

        @RequiresEdt
        fun flush() {
            // Drops the stored signal so that a collector subscribing later does not replay it,
            // then drains the queue now.
            updateFlow.resetReplayCache()
            val workspaceModel = WorkspaceModel.getInstance(project)
            processQueue(workspaceModel)
        }

        @RequiresEdt
        private fun processQueue(workspaceModel: WorkspaceModel) {
            // Copying before clearing gives fireUpdate a fixed list; folders queued afterwards
            // wait for the next pass.
            val snapshot = queue.toList()
            queue.clear()

            ProjectModelViewUpdater.fireUpdate(project) { updater ->
                // Too many changed folders: refresh the whole view instead.
                if (snapshot.size > 50) {
                    updater.updateAll()
                } else {
                    // With 3 queued folders, each folder's workspace entities and then the folder
                    // node itself are refreshed with their children; 51 folders would trigger
                    // updateAll instead.
                    for (file in snapshot) {
                        for (entity in workspaceModel.getProjectModelEntities(file, project)) {
                            updater.updateWithChildren(entity)
                        }
                        updater.updateWithChildren(file)
                    }
                }
            }
        }
    }
}
