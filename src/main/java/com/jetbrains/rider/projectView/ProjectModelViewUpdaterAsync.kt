/*
 * Coalesces requests to redraw every project view presentation into one delayed run on the UI
 * thread. Each request drops anything still queued and queues a fresh update on a
 * MergingUpdateQueue owned by this service. The run then calls updateAllPresentations on each
 * registered ProjectModelViewUpdater extension. The service is the queue's parent disposable.
 */
package com.jetbrains.rider.projectView

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update

@Service(Service.Level.PROJECT)
class ProjectModelViewUpdaterAsync(private val project : Project) : Disposable {

    /**
     * Created active, with a 200 ms merging span and no modality component.
     */
    private val updater =
        MergingUpdateQueue(
            "ProjectModelViewUpdaterUI",
            200,
            true,
            null,
            this,
        )

    companion object {
        fun getInstance(project: Project): ProjectModelViewUpdaterAsync {
            return project.service<ProjectModelViewUpdaterAsync>()
        }
    }

    fun requestUpdatePresentation() {
        // Clearing first leaves at most one refresh waiting in the queue.
        updater.cancelAllUpdates()
        updater.queue(object : Update("Update UI") {
            override fun run() {
                ThreadingAssertions.assertEventDispatchThread()
                // The project may have closed during the delay; then nothing is redrawn.
                if (project.isDisposed) return
                val updaters: MutableList<ProjectModelViewUpdater> = ProjectModelViewUpdater.EP_NAME.getExtensionList(project)
                updaters.forEach { u -> u.updateAllPresentations() }
            }
        })
    }

    override fun dispose() {
    }
}
