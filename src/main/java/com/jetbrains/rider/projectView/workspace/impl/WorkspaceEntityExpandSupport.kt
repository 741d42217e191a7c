/*
 * Tracks the lazy-expansion state of project model entities in an external mapping of the
 * workspace storage, and asks the backend to expand them. Entities whose descriptor loads children
 * lazily start as Possible when added or updated. requestExpandAll moves every Possible entity to
 * Expanding in one silent model update, then starts backend expansion for the collected ids on the
 * dispatch thread. expandIfNeeded handles a single entity: it expands synchronously on the
 * dispatch thread, and elsewhere it schedules the expansion and cancels the caller.
 * expandCompleted records Expanded.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.storage.ExternalMappingKey
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.workspaceModel.ide.impl.WorkspaceModelImpl
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rider.model.projectModelView
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.getId
import com.jetbrains.rider.projectView.workspace.getProjectModelId
import com.jetbrains.rider.util.idea.syncFromBackend

@Service(Service.Level.PROJECT)
class WorkspaceEntityExpandSupport(private val project: Project) : LifetimedService() {
    companion object {
        fun getInstance(project: Project): WorkspaceEntityExpandSupport =
            project.getService(WorkspaceEntityExpandSupport::class.java)

        /**
         * Possible means no expansion has been requested yet, Expanding means a request is in
         * flight, and Expanded means expandCompleted has recorded the result.
         */
        enum class ExpandState {
            Possible,
            Expanding,
            Expanded
        }

        val logger = Logger.getInstance(WorkspaceEntityExpandSupport::class.java)

        /**
         * onNodeAddedOrUpdated and expandIfNeeded both act only on entities that pass this check.
         */
        fun supportExpand(entity: ProjectModelEntity): Boolean = entity.descriptor.loadChildrenLazily

        /**
         * State is read from model snapshots but written only through mutable storage inside model
         * updates.
         */
        private val SOLUTION_EXPAND_STATE = ExternalMappingKey.create<ExpandState>("RiderSolutionExpandStateMapping")

        /**
         * Collects the ids of all Possible entities and flips each one to Expanding in the same
         * storage, so a later requestExpandAll does not request them again. An entity without an
         * id raises an error, which aborts the update.
         */
        private fun getExpandableIds(list: MutableList<Int>, storage: MutableEntityStorage) {
            val mapping = storage.getMutableExternalMapping(SOLUTION_EXPAND_STATE)
            mapping.getEntities(ExpandState.Possible).forEach {
                // Every addMapping call in this class passes a ProjectModelEntity, so the cast
                // holds for mapped entities.
                val entity = it as ProjectModelEntity
                val id = storage.getProjectModelId(entity)

                if (id != null) {
                    list.add(id)
                    mapping.addMapping(it, ExpandState.Expanding)
                } else {
                    error("Cannot find id for entity: $it")
                }
            }
        }

        private fun markExpanding(entity: ProjectModelEntity, storage: MutableEntityStorage) {
            val mapping = storage.getMutableExternalMapping(SOLUTION_EXPAND_STATE)
            mapping.addMapping(entity, ExpandState.Expanding)
        }
    }

    /**
     * Mark node for lazy expansion
     */
    fun onNodeAddedOrUpdated(storage: MutableEntityStorage, entity: ProjectModelEntity) {
        if (supportExpand(entity)) {
            val mapping = storage.getMutableExternalMapping(SOLUTION_EXPAND_STATE)
            // addIfAbsent keeps an existing Expanding or Expanded state, so updating a node does
            // not queue it for expansion again.
            mapping.addIfAbsent(entity, ExpandState.Possible)
        }
    }

    /**
     * Call expand for all lazy nodes
     */
    @RequiresBackgroundThread
    fun requestExpandAll() {
        val model = WorkspaceModel.getInstance(project) as WorkspaceModelImpl

        val mapping = model.currentSnapshot.getExternalMapping(SOLUTION_EXPAND_STATE)
        // This read-only snapshot check avoids a model write when nothing is pending.
        if (mapping.getFirstEntity(ExpandState.Possible) == null) return

        // The buildList receiver is filled inside the update. For example, three Possible entities
        // yield three ids, and all three become Expanding.
        val list = buildList {
            model.updateProjectModelSilent("Update SOLUTION_EXPAND_STATE") { storage ->
                getExpandableIds(this, storage)
            }
        }

        logger.trace("Expanding all lazy nodes in background schedule (${list.size})")
        // Backend calls run on the dispatch thread, and the project may be disposed before the
        // scheduled block runs.
        application.invokeLater {
            if (project.isDisposed) return@invokeLater
            logger.trace("Expanding all lazy nodes in background execute (${list.size})")
            list.forEach { id ->
                project.solution.projectModelView.expand.start(serviceLifetime, id)
            }
        }
    }

    /**
     * Register that expand for [entity] is completed
     */
    fun expandCompleted(storage: MutableEntityStorage, entity: ProjectModelEntity) {
        val mapping = storage.getMutableExternalMapping(SOLUTION_EXPAND_STATE)
        mapping.addMapping(entity, ExpandState.Expanded)
    }


    /**
     * While this is false, expandIfNeeded returns without doing anything.
     */
    private var canPerformExpand = true

    /**
     * Request expand for [entity]
     */
    fun expandIfNeeded(entity: ProjectModelEntity) {
        if (!supportExpand(entity) || !canPerformExpand) return
        val id = entity.getId(project) ?: return

        val model = WorkspaceModel.getInstance(project) as WorkspaceModelImpl

        // An entity that has never been marked yields null and takes the else branch, the same as
        // Possible.
        val expandState = model.currentSnapshot.getExternalMapping(SOLUTION_EXPAND_STATE).getDataByEntity(entity)
        when (expandState) {
            ExpandState.Expanded -> return
            // Cancels the caller's current work instead of letting it proceed without the
            // children.
            ExpandState.Expanding -> {
                logger.trace("Still waiting for expand result for $id. Throwing cancellation exception")
                throw ProcessCanceledException()
            }
            else -> model.updateProjectModelSilent("Update SOLUTION_EXPAND_STATE") { storage ->
                markExpanding(entity, storage)
            }
        }

        // The entity is marked Expanding before the request is made, so concurrent calls see
        // Expanding and do not issue a duplicate request.
        val expand = project.solution.projectModelView.expand
        // On the dispatch thread, syncFromBackend waits for the backend. Elsewhere the start is
        // scheduled asynchronously and the caller is cancelled at once.
        if (application.isDispatchThread) {
            logger.trace("Expanding in EDT: $id")
            expand.syncFromBackend(id, project)
        } else {
            logger.trace("Expanding in background schedule: $id. Throwing cancellation exception")
            application.invokeLater {
                if (project.isDisposed) return@invokeLater
                logger.trace("Expanding in background execute: $id")
                expand.start(serviceLifetime, id)
            }
            throw ProcessCanceledException()
        }
    }
}
