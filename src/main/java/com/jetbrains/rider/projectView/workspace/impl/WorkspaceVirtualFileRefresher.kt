/*
 * Batches refreshes of the local files behind project model entities whose URL does not yet
 * resolve to a VirtualFile, then updates those entities in the project view. The flow runs in
 * three stages. register records a reference and requeues a merged update. processPendingRefresh
 * then runs off the dispatch thread, resolves the references against the current snapshot and
 * refreshes the missing paths. Finally, flushUpdates runs on the dispatch thread and fires the
 * view updates. Each stage is tracked by a set guarded by locker, and isReady reports whether all
 * of them are drained.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.util.application
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.intellij.workspaceModel.ide.toPath
import com.jetbrains.rider.projectView.ProjectModelViewUpdater
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.ProjectModelEntityReference
import com.jetbrains.rider.projectView.workspace.toReference

class WorkspaceVirtualFileRefresher(val project: Project) : Disposable {
    companion object {
        fun getInstance(project: Project): WorkspaceVirtualFileRefresher {
            return project.getService(WorkspaceVirtualFileRefresher::class.java)
        }

        /**
         * This is reached through invokeLater, so it runs on the dispatch thread.
         */
        private fun scheduleUpdate(refresher: WorkspaceVirtualFileRefresher) {
            refresher.flushUpdates()
        }

        private fun updateViews(list: List<ProjectModelEntity>, updater: ProjectModelViewUpdater) {
            list.forEach { updater.update(it) }
        }
    }

    private val locker = Any()
    private val workspaceModel = WorkspaceModel.getInstance(project)
    private val entitiesToRefresh = mutableSetOf<ProjectModelEntityReference>()
    private val entitiesToUpdate = mutableSetOf<ProjectModelEntityReference>()
    private val entitiesUpdatingNow = mutableSetOf<ProjectModelEntity>()
    /**
     * Requests that arrive within 300 ms are merged, and the queue is disposed together with this
     * refresher, its parent.
     */
    private val refreshQueue = MergingUpdateQueue(
        "ProjectModelNodeRefresher",
        300,
        true,
        MergingUpdateQueue.ANY_COMPONENT,
        this,
        null,
        false
    )

    init {
        // With pass-through off, queued updates wait for the merge delay instead of running
        // immediately.
        refreshQueue.setPassThrough(false)
    }

    /**
     * flush runs any queued update first. It reports ready only when nothing remains queued and
     * all three stage sets are empty.
     */
    fun isReady(): Boolean {
        refreshQueue.flush()
        if (!refreshQueue.isEmpty) return false
        synchronized(locker) {
            return entitiesToRefresh.isEmpty() && entitiesToUpdate.isEmpty() && entitiesUpdatingNow.isEmpty()
        }
    }

    private fun processPendingRefresh() {
        if (!application.isUnitTestMode && !application.isHeadlessEnvironment)
            assert(!application.isDispatchThread) { "Should be background thread" }
        if (project.isDisposed) return
        val currentSnapshot = workspaceModel.currentSnapshot
        val list = synchronized(locker) {
            // References whose entities no longer exist in the snapshot are dropped.
            val list = entitiesToRefresh.mapNotNull { it.getEntity(currentSnapshot) }
            entitiesToRefresh.clear()
            list
        }

        val urls = list.mapNotNull { it.url }
        if (urls.isEmpty()) return
        val system = LocalFileSystem.getInstance();
        // Only URLs without a valid VirtualFile need a file system refresh, but every resolved
        // entity still gets a view update.
        val paths =
            urls.filterNot { it.virtualFile?.isValid ?: false }.map { it.toPath() };
        synchronized(locker) {
            // These are recorded before the refresh, so isReady stays false until flushUpdates has
            // run.
            entitiesToUpdate.addAll(list.map { it.toReference() })
        }
        if (paths.any()) system.refreshNioFiles(paths)
        application.invokeLater { scheduleUpdate(this) }
    }

    private fun flushUpdates() {
        application.assertIsDispatchThread()
        if (project.isDisposed) return
        val currentSnapshot = workspaceModel.currentSnapshot
        val list = synchronized(locker) {
            val list = entitiesToUpdate.mapNotNull { it.getEntity(currentSnapshot) }
            entitiesToUpdate.clear()
            // While the update runs, register ignores these entities, so registering them during
            // the update does not queue them again.
            entitiesUpdatingNow.addAll(list)
            list
        }

        try {
            ProjectModelViewUpdater.fireUpdate(
                project,
            ) {
                updateViews(list, it)
            }
        } finally {
            // The set is cleared even if the view update throws.
            synchronized(locker) {
                entitiesUpdatingNow.clear()
            }
        }
    }

    /**
     * Entities without a URL, or whose URL already resolves to a VirtualFile, are ignored.
     */
    fun register(entity: ProjectModelEntity) {
        val url = entity.url ?: return
        val virtualFile = url.virtualFile
        if (virtualFile != null) return
        synchronized(locker) {
            if (entitiesUpdatingNow.contains(entity)) return
            entitiesToRefresh.add(entity.toReference())
        }
        // Earlier pending requests are cancelled, and the references already collected in
        // entitiesToRefresh are processed by this single update.
        refreshQueue.cancelAllUpdates()
        refreshQueue.queue(object : Update("Refresh") {
            override fun run() {
                processPendingRefresh()
            }
        })
    }

    /**
     * The queue is disposed with this object as its parent, so there is nothing more to release.
     */
    override fun dispose() {
    }
}
