/*
 * Caches the solution's sync flag and per-project statuses pushed from the backend model, and asks
 * the project view to redraw the affected node when one changes. The two model handlers update the
 * cache under statusLock and, when the change should show now, call
 * ProjectModelViewUpdater.fireUpdate for that entity. A solution going out of sync, or a project
 * status removed while the workspace model is not ready, is only recorded. afterProjectModelUpdate
 * later applies these recorded resets and returns the ids to refresh, with 0 standing for the
 * solution. Every mutable field is read and written only inside statusLock.
 */
package com.jetbrains.rider.projectView

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rider.model.RdProjectStatus
import com.jetbrains.rider.model.projectModelViewStatuses
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.getId
import com.jetbrains.rider.projectView.workspace.getProjectModelEntity
import com.jetbrains.rider.projectView.workspace.getSolutionEntity
import com.jetbrains.rider.projectView.workspace.impl.WorkspaceModelUpdater

class ProjectModelStatuses(private val project: Project) : LifetimedService() {
    /**
     * The single monitor for the fields below, shared by the getters, afterProjectModelUpdate and
     * both model handlers.
     */
    private val statusLock = Object()
    /**
     * Starts true, so before the first backend event the solution reads as in sync.
     */
    private var solutionSyncStatus = true
    /**
     * Keyed by project model id; a missing key makes getProjectStatus return null.
     */
    private val projectStatuses = HashMap<Int, RdProjectStatus>()

    private var initialized = false
    /**
     * Set when the backend reports out of sync; solutionSyncStatus only drops to false in
     * afterProjectModelUpdate.
     */
    private var resetSolutionStatus = false
    /**
     * Ids whose removal is deferred; afterProjectModelUpdate removes each from projectStatuses and
     * reports it.
     */
    private val resetProjectStatuses = HashSet<Int>()

    init {
        // Subscribes later on the application's event queue, not during construction; until then
        // no backend change reaches the cache.
        getApplication().invokeLater {
            subscribeToModel(this)
        }
    }

    val isSolutionInSync: Boolean
        get() = synchronized(statusLock) {
            solutionSyncStatus
        }

    fun getProjectStatus(entity: ProjectModelEntity?): RdProjectStatus? {
        // A null entity, or one whose id resolves to null, is reported as Loading rather than as
        // an unknown status.
        val id = entity?.getId(project) ?: return RdProjectStatus.Loading
        synchronized(statusLock) {
            return projectStatuses[id]
        }
    }

    /**
     * Example: the solution went out of sync and projects 5 and 7 were removed before the
     * workspace model was ready; this returns {0, 5, 7}, sets the sync flag to false and leaves
     * both pending markers empty.
     */
    fun afterProjectModelUpdate(): Set<Int> {
        val entitiesToUpdate = HashSet<Int>()
        synchronized(statusLock) {
            initialized = true
            if (resetSolutionStatus) {
                entitiesToUpdate.add(0) // 0 is for solution
                solutionSyncStatus = false
                resetSolutionStatus = false
            }
            for (id in resetProjectStatuses) {
                projectStatuses.remove(id)
                entitiesToUpdate.add(id)
            }

            resetProjectStatuses.clear()
        }

        return entitiesToUpdate
    }

    private fun subscribeToModel(statuses: ProjectModelStatuses) {
        // If the project is disposed before the queued call runs, no handler is ever attached.
        if (statuses.project.isDisposed) return

        val statusesModel = statuses.project.solution.projectModelViewStatuses
        // Both subscriptions end with serviceLifetime.
        statusesModel.solutionSyncStatus.advise(statuses.serviceLifetime) { onSolutionSyncChanged(statuses, it) }
        statusesModel.projectStatuses.advise(statuses.serviceLifetime) { onProjectStatusChanged(statuses, it) }
    }

    private fun onSolutionSyncChanged(statuses: ProjectModelStatuses, isInSync: Boolean) {
        // Going back in sync takes effect at once and cancels a pending reset; going out of sync
        // only marks it, so no redraw is fired then.
        val needUiUpdate = synchronized(statuses.statusLock) {
            return@synchronized if (isInSync) {
                statuses.solutionSyncStatus = true
                statuses.resetSolutionStatus = false
                true
            } else {
                // statuses are cleared only in afterProjectModelUpdate
                statuses.resetSolutionStatus = true
                false
            }
        }

        if (needUiUpdate) {
            val solutionEntity = WorkspaceModel.getInstance(statuses.project).getSolutionEntity()
            ProjectModelViewUpdater.fireUpdate(statuses.project) { updater -> updateSolutionPresentation(solutionEntity, updater) }
        }
    }

    private fun updateSolutionPresentation(entity: ProjectModelEntity?, updater: ProjectModelViewUpdater) {
        updater.update(entity)
    }

    /**
     * A null newValueOpt means the key left the map.
     */
    private fun onProjectStatusChanged(statuses: ProjectModelStatuses, e: IViewableMap.Event<*, *>) {
        // Keys are read through Number, so any numeric key type yields an Int id.
        val id = (e.key as Number).toInt()
        val needUiUpdate = synchronized(statuses.statusLock) {
            @Suppress("UNCHECKED_CAST")
            val newStatus = e.newValueOpt as RdProjectStatus?
            return@synchronized when {
                // while the workspace model is not ready, removal is deferred
                // until afterProjectModelUpdate
                newStatus == null ->
                    if (!WorkspaceModelUpdater.getInstance(statuses.project).isReady) {
                        statuses.resetProjectStatuses.add(id)
                        false
                    }
                    else {
                        // Once the model is ready, removal applies at once and any earlier
                        // deferred removal of the same id is dropped.
                        statuses.projectStatuses.remove(id)
                        statuses.resetProjectStatuses.remove(id)
                        true
                    }
                else -> {
                    // A new value cancels a deferred removal of the same id, so the next
                    // afterProjectModelUpdate won't wipe it.
                    statuses.projectStatuses[id] = newStatus
                    statuses.resetProjectStatuses.remove(id)
                    true
                }
            }
        }

        if (needUiUpdate) {
            // The entity is looked up after the lock is released and may be null.
            val projectEntity = WorkspaceModel.getInstance(statuses.project).getProjectModelEntity(id)
            ProjectModelViewUpdater.fireUpdate(statuses.project) { updater -> updateProjectPresentation(projectEntity, updater) }
        }
    }

    private fun updateProjectPresentation(entity: ProjectModelEntity?, updater: ProjectModelViewUpdater) {
        updater.update(entity)
    }

    companion object {
        fun getInstance(project: Project): ProjectModelStatuses {
            return project.service<ProjectModelStatuses>()
        }
    }
}
