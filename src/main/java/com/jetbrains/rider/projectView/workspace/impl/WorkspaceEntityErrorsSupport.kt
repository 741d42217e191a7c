/*
 * Tracks which project model entities have errors reported by solution analysis, and adds those
 * counts up the parent chain so that an ancestor can show it contains errors. SolutionAnalysisHost
 * delivers register and unregister events by id on the dispatch thread. They are queued, and a 100
 * ms alarm applies them in one batch once the workspace model updater is ready. After applying a
 * batch, a view presentation update is requested. Workspace model changes drop the marks of
 * removed entities and move a replaced entity's counts from its old ancestors to its new ones.
 * Reads and writes of the errors map are done while holding its lock.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.WorkspaceModelChangeListener
import com.intellij.platform.backend.workspace.WorkspaceModelTopics
import com.intellij.platform.workspace.storage.EntityChange
import com.intellij.platform.workspace.storage.VersionedStorageChange
import com.intellij.util.SingleAlarm
import com.intellij.util.application
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rider.projectView.ProjectModelViewUpdaterAsync
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.ProjectModelEntityReference
import com.jetbrains.rider.projectView.workspace.getProjectModelEntity
import com.jetbrains.rider.projectView.workspace.toReference
import com.jetbrains.rider.solutionAnalysis.SolutionAnalysisHost

class WorkspaceEntityErrorsSupport(private val project: Project) : LifetimedService() {
    companion object {
        fun getInstance(project: Project): WorkspaceEntityErrorsSupport {
            return project.getService(WorkspaceEntityErrorsSupport::class.java)
        }

        private val logger = Logger.getInstance(WorkspaceEntityErrorsSupport::class.java)
    }

    /**
     * Each cancelAndRequest restarts the delay, so a burst of register and unregister events leads
     * to a single processQueueWhenReady call.
     */
    private val alarm = SingleAlarm.singleEdtAlarm(100, this) { processQueueWhenReady() }
    /**
     * Maps each entity reference to its own error flag and the number of errors among its
     * descendants. Entries can stay in the map with a total of zero, because decrementing
     * ancestors never removes their entries.
     */
    private val errors = hashMapOf<ProjectModelEntityReference, EntityErrorData>()
    private val workspaceModel: WorkspaceModel = WorkspaceModel.getInstance(project)
    /**
     * Holds error ids in arrival order; the id is resolved to an entity only when the queue is
     * applied.
     */
    private val queue = mutableListOf<Event>()

    init {
        // Subscription is deferred, so subscribeToModel must check whether the project was
        // disposed in the meantime.
        application.invokeLater { subscribeToModel() }
    }

    /**
     * Returns true only when every queued event has been applied to the errors map.
     */
    fun isReady() : Boolean {
        application.assertIsDispatchThread();

        return queue.isEmpty()
    }

    /**
     * Returns true if the entity has its own error or any descendant does. For example, a project
     * whose file has an error has childrenErrors 1 and returns true.
     */
    fun hasErrors(entity: ProjectModelEntity) : Boolean = synchronized(errors) {
        val data = errors[entity.toReference()]
        data != null && (data.hasErrors || data.childrenErrors > 0)
    }

    fun forceUpdate() {
        alarm.cancelAndRequest(true)
    }

    private fun subscribeToModel() {
        if (project.isDisposed) return

        val solutionAnalysisHost = SolutionAnalysisHost.getInstance(project)
        solutionAnalysisHost.errorsRegistered.advise(serviceLifetime) { id -> onErrorRegistered(id) }
        solutionAnalysisHost.errorsUnregistered.advise(serviceLifetime) { id -> onErrorUnregistered(id) }

        project.messageBus.connect(this)
            .subscribe(WorkspaceModelTopics.CHANGED, object : WorkspaceModelChangeListener {
                override fun changed(event: VersionedStorageChange) {
                    // With no marks there is nothing to remove or move, so the change event is
                    // ignored.
                    when (synchronized(errors) { errors.isEmpty() }) {
                        true -> return
                        else -> { }
                    }

                    val changes = event.getChanges(ProjectModelEntity::class.java)
                    when (changes.any()) {
                        true -> { }
                        else -> return
                    }

                    synchronized(errors) {
                        for (change in changes) {
                            // A removed entity's whole total is subtracted from each of its
                            // ancestors.
                            if (change is EntityChange.Removed<ProjectModelEntity>) {
                                removeErrorMark(change.oldEntity)
                            }
                            if (change is EntityChange.Replaced<ProjectModelEntity>) {
                                // move the error counts from the old parents to the new ones
                                val reference = change.oldEntity.toReference()
                                val data = errors[reference]
                                // For example, a folder with its own error and two in descendants
                                // has totalErrors 3. Each old ancestor loses 3 and each new
                                // ancestor gains 3.
                                if (data != null && data.totalErrors > 0) {
                                    removeErrorMarkForParents(change.oldEntity, data.totalErrors)
                                    addErrorMarkForParents(change.newEntity, data.totalErrors)
                                }
                            }
                        }
                    }
                }
            })
    }

    private fun onErrorRegistered(id: Int) {
        application.assertIsDispatchThread()

        when (logger.isTraceEnabled) {
            true -> logger.trace("Register error for ${id}...")
            else -> {}
        }
        queue.add(Event(id, EventType.Add))
        alarm.cancelAndRequest()
    }

    private fun onErrorUnregistered(id: Int) {
        application.assertIsDispatchThread()

        when (logger.isTraceEnabled) {
            true -> logger.trace("Unregister error for ${id}...")
            else -> {}
        }
        queue.add(Event(id, EventType.Remove))
        alarm.cancelAndRequest()
    }

    private fun processQueueWhenReady() {
        application.assertIsDispatchThread()

        // The queue is applied only after the workspace model updater reports ready, so ids
        // resolve against the updated model.
        WorkspaceModelUpdater.getInstance(project).doWhenReady { applyQueuedEvents() }
    }

    private fun applyQueuedEvents() {
        when (queue.isEmpty()) {
            true -> return
            else -> { }
        }

        synchronized(errors) {
            for (event in queue) {
                // An id with no matching entity is skipped, but it is still cleared with the rest
                // of the queue.
                val entity = workspaceModel.getProjectModelEntity(event.id)
                when (entity) {
                    null -> {}
                    else -> {
                        when (logger.isTraceEnabled) {
                            true -> logger.trace("Update ${event.id} ${entity.name}")
                            else -> {}
                        }
                        when (event.eventType) {
                            EventType.Add -> {
                                addErrorMark(entity)
                            }

                            EventType.Remove -> {
                                // Clearing the flag keeps the entry while descendants still have
                                // errors, because its childrenErrors is still needed. An
                                // unregister for an entity without the flag does nothing.
                                val data = errors[entity.toReference()]
                                if (data != null && data.hasErrors) {
                                    data.hasErrors = false
                                    if (data.childrenErrors == 0) errors.remove(entity.toReference())
                                    removeErrorMarkForParents(entity, 1)
                                }
                            }
                        }
                    }
                }
            }
            queue.clear()
        }

        when (logger.isTraceEnabled) {
            true -> logger.trace("Errors were updated")
            else -> { }
        }

        // The presentation update is requested even when every event in the batch was skipped.
        ProjectModelViewUpdaterAsync.getInstance(project).requestUpdatePresentation()
    }

    private fun addErrorMark(entity: ProjectModelEntity) {
        val reference = entity.toReference()
        val data = errors.getOrPut(reference) { EntityErrorData() }
        // A repeated Add for an entity that is already marked returns here, so its ancestors count
        // it only once.
        when (data.hasErrors) {
            true -> return
            else -> { }
        }

        data.hasErrors = true
        addErrorMarkForParents(entity, 1)
    }

    /**
     * Walks up to the root and creates an entry for each ancestor that lacks one. For example, an
     * error on a file inside a folder inside a project adds 1 to childrenErrors of both the folder
     * and the project.
     */
    private fun addErrorMarkForParents(entity: ProjectModelEntity, count: Int) {
        var parentEntity = entity.parentEntity
        while (parentEntity != null) {
            val reference = parentEntity.toReference()
            val data = errors.getOrPut(reference) { EntityErrorData() }
            data.childrenErrors += count
            parentEntity = parentEntity.parentEntity
        }
    }

    /**
     * Drops the entity's entry and subtracts its totalErrors from its ancestors. For example,
     * hasErrors true with childrenErrors 2 subtracts 3 from each ancestor.
     */
    private fun removeErrorMark(entity: ProjectModelEntity) {
        val data = errors.remove(entity.toReference())
        when (data) {
            null -> return
            else -> { }
        }

        val errors = data.totalErrors
        when (errors) {
            0 -> return
            else -> { }
        }

        removeErrorMarkForParents(entity, errors)
    }

    /**
     * Ancestors without an entry are skipped, and no entry is removed here even when its count
     * reaches zero.
     */
    private fun removeErrorMarkForParents(entity: ProjectModelEntity, count: Int) {
        var parentEntity = entity.parentEntity
        while (parentEntity != null) {
            val data = errors[parentEntity.toReference()]
            if (data != null) {
                data.childrenErrors -= count
            }
            parentEntity = parentEntity.parentEntity
        }
    }

    private enum class EventType {
        Add,
        Remove
    }

    /**
     * Only the id is stored, not the entity.
     */
    private data class Event(val id: Int, val eventType: EventType)

    internal class EntityErrorData() {
        var hasErrors: Boolean = false
        var childrenErrors: Int = 0

        /**
         * This is the entity's own error, counted as 1, plus childrenErrors. It is the amount
         * moved or subtracted when the entity is replaced or removed.
         */
        val totalErrors: Int get() {
            return childrenErrors + (when(hasErrors) { true -> 1 else -> 0})
        }
    }
}
