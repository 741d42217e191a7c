/*
 * Relays workspace model changes to ProjectModelEntity as rd signals that other code subscribes
 * to. A message-bus listener, connected with this service as its disposable, turns each added,
 * removed or replaced entity into an event on the matching signal. Each event carries the entity's
 * project model id, looked up in the storage that holds that entity. changeSignal is a coarser
 * pulse for any change at all, and it fires only once synced is true. Synced is set when the
 * updater's isLiveMode turns true, which also fires one changeSignal.
 */
package com.jetbrains.rider.projectView.workspace

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModelChangeListener
import com.intellij.platform.backend.workspace.WorkspaceModelTopics
import com.intellij.platform.workspace.storage.EntityChange
import com.intellij.platform.workspace.storage.VersionedStorageChange
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rider.projectView.workspace.impl.WorkspaceModelUpdater

@Service(Service.Level.PROJECT)
class WorkspaceModelEvents(project: Project) : LifetimedService() {

    companion object {
        fun getInstance(project: Project): WorkspaceModelEvents = project.getService(WorkspaceModelEvents::class.java)

        /**
         * Sets synced before firing, so a handler that reads synced.value sees true, and every
         * later listener batch passes the synced gate.
         */
        private fun markSynced(events: WorkspaceModelEvents, it: Lifetime) {
            events.synced.set(true)
            events.changeSignal.fire()
        }
    }

    val addSignal: ISignal<AddEntityEvent> = Signal()
    val removeSignal: ISignal<RemoveEntityEvent> = Signal()
    val updateSignal: ISignal<UpdateEntityEvent> = Signal()
    /**
     * Starts false, so changes seen before live mode still reach the add, remove and update
     * signals but never changeSignal.
     */
    val synced: Property<Boolean> = Property(false)
    val changeSignal: Signal<Unit> = Signal()

    /**
     * The id is null when getProjectModelId finds none for the entity in that storage.
     */
    data class AddEntityEvent(val id: Int?, val entity: ProjectModelEntity)

    data class RemoveEntityEvent(val id: Int?, val entity: ProjectModelEntity)

    data class UpdateEntityEvent(val id: Int?, val oldEntity: ProjectModelEntity, val newEntity: ProjectModelEntity)

    init {
        project.messageBus.connect(this).subscribe(WorkspaceModelTopics.CHANGED, object : WorkspaceModelChangeListener {
            override fun changed(event: VersionedStorageChange) {
                val changes = event.getChanges(ProjectModelEntity::class.java)
                var anyChanged = false

                for (change in changes) {
                    if (change is EntityChange.Added) {
                        // An added entity exists only in storageAfter, so its id is read there;
                        // removals read storageBefore instead.
                        val existingId = event.storageAfter.getProjectModelId(change.newEntity)
                        addSignal.fire(AddEntityEvent(existingId, change.newEntity))
                        anyChanged = true
                    }
                    if (change is EntityChange.Removed) {
                        val existingId = event.storageBefore.getProjectModelId(change.oldEntity)
                        removeSignal.fire(RemoveEntityEvent(existingId, change.oldEntity))
                        anyChanged = true
                    }
                    if (change is EntityChange.Replaced) {
                        val oldId = event.storageBefore.getProjectModelId(change.oldEntity)
                        val newId = event.storageAfter.getProjectModelId(change.newEntity)
                        // Logs when an entity that had an id loses it or gets another one, for
                        // example old 5 and new 7, or old 5 and new null; old null with new 3 is
                        // not logged. The update event is still fired with the new id.
                        if (oldId != null && (newId == null || oldId != newId))
                            Logger.getInstance(WorkspaceModelEvents::class.java)
                                .error("Entity ID was changed during update. Rider does not handle this situation well. " +
                                        "OldId = ${oldId}; NewId = $newId; Entity = ${change.newEntity.name}")

                        updateSignal.fire(UpdateEntityEvent(newId, change.oldEntity, change.newEntity))
                        anyChanged = true
                    }
                }

                // anyChanged is true only if at least one change was Added, Removed or Replaced.
                if (anyChanged && synced.value) {
                    changeSignal.fire()
                }
            }
        })

        // The block runs when isLiveMode is or becomes true, within serviceLifetime.
        WorkspaceModelUpdater.getInstance(project)
            .isLiveMode.whenTrue(serviceLifetime) {
                markSynced(this, it)
            }
    }
}
