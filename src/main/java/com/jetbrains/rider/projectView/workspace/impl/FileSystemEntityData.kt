/*
 * Holds the stored values of a FileSystemEntity (url, recursive and exclude flags, plus the
 * inherited entity source). It turns them into either a read-only entity bound to a snapshot or a
 * modifiable builder bound to a mutable storage. Equality and hashing cover the source and all
 * three fields, with variants that drop the source so records differing only in source match. url
 * must be assigned before createDetachedEntity, equals or either hash is used, because reading an
 * unset lateinit property throws.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityData
import com.intellij.platform.workspace.storage.instrumentation.EntityStorageInstrumentation
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.rider.projectView.workspace.FileSystemEntity

internal class FileSystemEntityData : WorkspaceEntityData<FileSystemEntity>() {
    /**
     * Unset until assigned; the builder calls isUrlInitialized before accepting the record, so a
     * missing url fails with a clear message instead of an uninitialized-property error.
     */
    lateinit var url: VirtualFileUrl
    var recursive: Boolean = false
    var exclude: Boolean = false

    internal fun isUrlInitialized(): Boolean {
        return ::url.isInitialized
    }

    override fun wrapAsModifiable(diff: MutableEntityStorage): WorkspaceEntity.Builder<FileSystemEntity> {
        // The builder is created without a data record of its own; the diff and id assigned next
        // tie it to this data's storage entry.
        val modifiable = FileSystemEntityImpl.Builder(null)
        modifiable.diff = diff
        modifiable.id = createEntityId()
        return modifiable
    }

    override fun createEntity(snapshot: EntityStorageInstrumentation): FileSystemEntity {
        val entityId = createEntityId()
        // The factory wraps this data record, and the new entity keeps the snapshot and id it was
        // created for.
        return snapshot.initializeEntity(entityId) {
            FileSystemEntityImpl(this).also {
                it.snapshot = snapshot
                it.id = entityId
            }
        }
    }

    override fun getMetadata(): EntityMetadata {
        // Metadata is looked up by the interface's fully qualified name, and the result is cast to
        // EntityMetadata.
        return MetadataStorageImpl.getMetadataByTypeFqn("com.jetbrains.rider.projectView.workspace.FileSystemEntity") as EntityMetadata
    }

    override fun getEntityInterface(): Class<out WorkspaceEntity> {
        return FileSystemEntity::class.java
    }

    override fun createDetachedEntity(parents: List<WorkspaceEntity.Builder<*>>): WorkspaceEntity.Builder<*> {
        // Builds a standalone entity from the three field values and the current entity source.
        return FileSystemEntity(url, recursive, exclude, this.entitySource) {
        }
    }

    override fun getRequiredParents(): List<Class<out WorkspaceEntity>> {
        val res = ArrayList<Class<out WorkspaceEntity>>()
        return res
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (this.javaClass != other.javaClass) return false

        other as FileSystemEntityData

        if (this.entitySource != other.entitySource) return false
        if (this.url != other.url) return false
        if (this.recursive != other.recursive) return false
        if (this.exclude != other.exclude) return false
        return true
    }

    override fun equalsIgnoringEntitySource(other: Any?): Boolean {
        if (other == null) return false
        if (this.javaClass != other.javaClass) return false

        other as FileSystemEntityData

        if (this.url != other.url) return false
        if (this.recursive != other.recursive) return false
        if (this.exclude != other.exclude) return false
        return true
    }

    /**
     * Mixes the source and each field with the usual 31 multiplier, so records that are equal
     * under equals hash alike.
     */
    override fun hashCode(): Int {
        var result = entitySource.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + recursive.hashCode()
        result = 31 * result + exclude.hashCode()
        return result
    }

    override fun hashCodeIgnoringEntitySource(): Int {
        // The class hash replaces the source as the seed, so records equal under
        // equalsIgnoringEntitySource hash alike whatever their source.
        var result = javaClass.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + recursive.hashCode()
        result = 31 * result + exclude.hashCode()
        return result
    }
}
