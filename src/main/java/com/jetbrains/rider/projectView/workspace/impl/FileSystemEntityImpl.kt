/*
 * Serves a stored FileSystemEntity through its interface, with each getter calling readField with
 * the field name before returning the value from the shared data record. The nested Builder
 * creates or edits entities. Its setters check that modification is allowed, write through
 * getEntityData(true), add the property name to changedProperty, and keep the url index current
 * once the builder has a storage. applyToBuilder attaches a new builder in a fixed order: add the
 * data, take the id, release the local record, index url, link pending entities, then verify that
 * entitySource and url were set. The entity declares no connections, so both the entity and its
 * builder return an empty list.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.GeneratedCodeImplVersion
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.WorkspaceEntityInternalApi
import com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityBase
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.rider.projectView.workspace.FileSystemEntity
import com.jetbrains.rider.projectView.workspace.FileSystemEntityBuilder
import com.jetbrains.rider.projectView.workspace.FileSystemEntityId

@GeneratedCodeApiVersion(3)
@GeneratedCodeImplVersion(7)
@OptIn(WorkspaceEntityInternalApi::class)
internal class FileSystemEntityImpl(private val dataSource: FileSystemEntityData) : FileSystemEntity, WorkspaceEntityBase(dataSource) {

    private companion object {
        /**
         * Empty because this entity has no parent or child links to other entity types.
         */
        private val connections = listOf<ConnectionId>(
        )

    }

    override val url: VirtualFileUrl
        get() {
            readField("url")
            return dataSource.url
        }

    override val recursive: Boolean
        get() {
            readField("recursive")
            return dataSource.recursive
        }

    override val exclude: Boolean
        get() {
            readField("exclude")
            return dataSource.exclude
        }

    /**
     * Computed once when the entity is constructed, from the interface's default symbolicId,
     * rather than on every access.
     */
    override val symbolicId: FileSystemEntityId = super<FileSystemEntity>.symbolicId

    override val entitySource: EntitySource
        get() {
            readField("entitySource")
            return dataSource.entitySource
        }

    override fun connectionIdList(): List<ConnectionId> {
        return connections
    }


    internal class Builder(result: FileSystemEntityData?) : ModifiableWorkspaceEntityBase<FileSystemEntity, FileSystemEntityData>(result), FileSystemEntityBuilder {
        /**
         * Starts from a fresh record with url unset and both flags false, so url and entitySource
         * must be assigned before applyToBuilder.
         */
        internal constructor() : this(FileSystemEntityData())

        override fun applyToBuilder(builder: MutableEntityStorage) {
            // A builder that already has a storage may only be reapplied to that same storage,
            // where diff is simply re-pointed. If it is found in a different storage, error throws
            // IllegalStateException.
            if (this.diff != null) {
                if (existsInBuilder(builder)) {
                    this.diff = builder
                    return
                } else {
                    error("Entity FileSystemEntity is already created in a different builder")
                }
            }
            this.diff = builder
            addToBuilder()
            // The id is read from the data only after addToBuilder has placed it in the storage.
            this.id = getEntityData().createEntityId()
            // The entity data is now held by the builder
            this.currentEntityData = null

            // The url setter indexes only when diff is non-null, so a url set before attaching is
            // indexed here.
            index(this, "url", this.url)
            // Process linked entities that are connected without a builder
            processLinkedEntities(builder)
            // Throws IllegalStateException if entitySource or url was never set on the record.
            checkInitialized()
        }

        private fun checkInitialized() {
            val _diff = diff
            if (_diff != null) {
            }
            if (!getEntityData().isEntitySourceInitialized()) {
                error("Field WorkspaceEntity#entitySource should be initialized")
            }
            if (!getEntityData().isUrlInitialized()) {
                error("Field FileSystemEntity#url should be initialized")
            }
        }

        override fun connectionIdList(): List<ConnectionId> {
            return connections
        }

        // Relabeling code, move information from dataSource to this builder
        override fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?) {
            dataSource as FileSystemEntity
            // Each field is assigned only when it differs, so unchanged values are not added to
            // changedProperty and an unchanged url is not re-indexed.
            if (this.entitySource != dataSource.entitySource) this.entitySource = dataSource.entitySource
            if (this.url != dataSource.url) this.url = dataSource.url
            if (this.recursive != dataSource.recursive) this.recursive = dataSource.recursive
            if (this.exclude != dataSource.exclude) this.exclude = dataSource.exclude
            // parents may be null and is passed on unchanged.
            updateChildToParentReferences(parents)
        }


        override var entitySource: EntitySource
            get() = getEntityData().entitySource
            set(value) {
                checkModificationAllowed()
                getEntityData(true).entitySource = value
                changedProperty.add("entitySource")
            }

        /**
         * Unlike the other setters, this one also updates the url index, but only while the
         * builder has a storage; otherwise applyToBuilder indexes it later.
         */
        override var url: VirtualFileUrl
            get() {
                return getEntityData().url
            }
            set(value) {
                checkModificationAllowed()
                getEntityData(true).url = value
                changedProperty.add("url")
                val _diff = diff
                if (_diff != null) index(this, "url", value)
            }

        override var recursive: Boolean
            get() {
                return getEntityData().recursive
            }
            set(value) {
                checkModificationAllowed()
                getEntityData(true).recursive = value
                changedProperty.add("recursive")
            }

        override var exclude: Boolean
            get() {
                return getEntityData().exclude
            }
            set(value) {
                checkModificationAllowed()
                getEntityData(true).exclude = value
                changedProperty.add("exclude")
            }

        override fun getEntityClass(): Class<FileSystemEntity> = FileSystemEntity::class.java
    }

}
