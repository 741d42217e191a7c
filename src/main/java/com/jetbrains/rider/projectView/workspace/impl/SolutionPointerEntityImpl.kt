/*
 * Implements the read-only and editable forms of an entity that holds only an entity source and an
 * optional one-to-one child ProjectModelEntity. The read-only form reads the source from its data
 * object and looks the child up in the storage snapshot through the shared connection id. The
 * Builder edits that data object. While it has no storage (diff is null), child links are kept in
 * its own entityLinks map. applyToBuilder then adds it to a MutableEntityStorage, resolves those
 * pending links, and requires that entitySource was set.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.GeneratedCodeImplVersion
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.EntityLink
import com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.extractOneToOneChild
import com.intellij.platform.workspace.storage.impl.updateOneToOneChildOfParent
import com.intellij.platform.workspace.storage.instrumentation.MutableEntityStorageInstrumentation
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.ProjectModelEntityBuilder
import com.jetbrains.rider.projectView.workspace.SolutionPointerEntity
import com.jetbrains.rider.projectView.workspace.SolutionPointerEntityBuilder

@GeneratedCodeApiVersion(3)
@GeneratedCodeImplVersion(7)
class SolutionPointerEntityImpl(private val dataSource: SolutionPointerEntityData) : SolutionPointerEntity, WorkspaceEntityBase(dataSource) {

    private companion object {
        /**
         * The read-only entity and its Builder both key child lookups on this id, and
         * connectionIdList hands out the same list for both.
         */
        internal val SOLUTIONENTITY_CONNECTION_ID: ConnectionId = ConnectionId.create(SolutionPointerEntity::class.java, ProjectModelEntity::class.java, ConnectionId.ConnectionType.ONE_TO_ONE, true)

        private val connections = listOf<ConnectionId>(
            SOLUTIONENTITY_CONNECTION_ID,
        )

    }

    override val solutionEntity: ProjectModelEntity?
        get() = snapshot.extractOneToOneChild(SOLUTIONENTITY_CONNECTION_ID, this)
    override val entitySource: EntitySource
        get() {
            readField("entitySource")
            return dataSource.entitySource
        }

    override fun connectionIdList(): List<ConnectionId> {
        return connections
    }


    class Builder(result: SolutionPointerEntityData?) : ModifiableWorkspaceEntityBase<SolutionPointerEntity, SolutionPointerEntityData>(result), SolutionPointerEntityBuilder {
        constructor() : this(SolutionPointerEntityData())

        /**
         * A builder already bound to a storage may only be re-applied to that same storage; any
         * other storage raises an error. Otherwise it adds its data, takes its id from the added
         * data, clears its local data copy, resolves links gathered while detached, and only then
         * checks the required field.
         */
        override fun applyToBuilder(builder: MutableEntityStorage) {
            if (this.diff != null) {
                if (existsInBuilder(builder)) {
                    this.diff = builder
                    return
                }
                else {
                    error("Entity SolutionPointerEntity is already created in a different builder")
                }
            }
            this.diff = builder
            addToBuilder()
            this.id = getEntityData().createEntityId()
            this.currentEntityData = null
            // Process linked entities that are connected without a builder
            processLinkedEntities(builder)
            checkInitialization()
        }

        private fun checkInitialization() {
            val _diff = diff
            if (!getEntityData().isEntitySourceInitialized()) {
                error("Field WorkspaceEntity#entitySource should be initialized")
            }
        }

        override fun connectionIdList(): List<ConnectionId> {
            return connections
        }

        /**
         * The source is written only when it differs, so an unchanged source is not recorded in
         * changedProperty by the setter.
         */
        override fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?) {
            dataSource as SolutionPointerEntity
            if (this.entitySource != dataSource.entitySource) this.entitySource = dataSource.entitySource
            updateChildToParentReferences(parents)
        }


        override var entitySource: EntitySource
            get() = getEntityData().entitySource
            set(value) {
                // The permission check runs before anything is written, so a rejected write leaves
                // both the data and changedProperty untouched.
                checkModificationAllowed()
                getEntityData(true).entitySource = value
                changedProperty.add("entitySource")

            }

        override var solutionEntity: ProjectModelEntityBuilder?
            get() {
                // When attached, the storage is asked first and the local link is the fallback,
                // which covers a child set before attachment. In entityLinks, the key with true
                // holds the child and the key with false, set on the child, points back to the
                // parent.
                val _diff = diff
                return if (_diff != null) {
                    ((_diff as MutableEntityStorageInstrumentation).getOneChildBuilder(SOLUTIONENTITY_CONNECTION_ID, this) as? ProjectModelEntityBuilder)
                    ?: (entityLinks[EntityLink(true, SOLUTIONENTITY_CONNECTION_ID)] as? ProjectModelEntityBuilder)
                }
                else {
                    (entityLinks[EntityLink(true, SOLUTIONENTITY_CONNECTION_ID)] as? ProjectModelEntityBuilder)
                }
            }
            set(value) {
                checkModificationAllowed()
                val _diff = diff
                // A child builder that has no storage yet is first given a back-link to this
                // parent and added to this builder's storage.
                if (_diff != null && value is ModifiableWorkspaceEntityBase<*, *> && value.diff == null) {
                    // Setting backref
                    if (value is ModifiableWorkspaceEntityBase<*, *>) {
                        value.entityLinks[EntityLink(false, SOLUTIONENTITY_CONNECTION_ID)] = this@Builder
                    }
                    // else you're attaching a new entity to an existing entity that is not modifiable

                    _diff.addEntity(value)
                }
                // A plain entity, a null value, or a child already in a storage is linked through
                // the storage.
                if (_diff != null && (value !is ModifiableWorkspaceEntityBase<*, *> || value.diff != null)) {
                    _diff.updateOneToOneChildOfParent(SOLUTIONENTITY_CONNECTION_ID, this, value)
                }
                else {
                    // Setting backref
                    if (value is ModifiableWorkspaceEntityBase<*, *>) {
                        // With no storage, the link is recorded only in both builders' entityLinks
                        // maps, and processLinkedEntities resolves it during applyToBuilder.
                        value.entityLinks[EntityLink(false, SOLUTIONENTITY_CONNECTION_ID)] = this@Builder
                    }
                    // else you're attaching a new entity to an existing entity that is not modifiable
                    entityLinks[EntityLink(true, SOLUTIONENTITY_CONNECTION_ID)] = value
                }
                // The property is marked as changed on every path, including when the value is
                // null.
                changedProperty.add("solutionEntity")
            }

        override fun getEntityClass(): Class<SolutionPointerEntity> = SolutionPointerEntity::class.java
    }

}
