/*
 * Stores the solution pointer entity, which holds no field of its own beyond its entity source.
 * The data creates either a SolutionPointerEntityImpl view for a snapshot or a
 * SolutionPointerEntityImpl.Builder tied to a storage. Because there are no other fields, equality
 * and hashing depend only on the class and the source.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityData
import com.intellij.platform.workspace.storage.instrumentation.EntityStorageInstrumentation
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.jetbrains.rider.projectView.workspace.SolutionPointerEntity

/** Stored fields of the solution pointer: only its source; the solution entity is its linked child. */
class SolutionPointerEntityData : WorkspaceEntityData<SolutionPointerEntity>() {
  /**
   * The builder starts with no local data and reads the data stored in diff under this data's id.
   */
  override fun wrapAsModifiable(diff: MutableEntityStorage): WorkspaceEntity.Builder<SolutionPointerEntity> {
    val modifiable = SolutionPointerEntityImpl.Builder(null)
    modifiable.diff = diff
    modifiable.id = createEntityId()
    return modifiable
  }

  override fun createEntity(snapshot: EntityStorageInstrumentation): SolutionPointerEntity {
    val entityId = createEntityId()
    return snapshot.initializeEntity(entityId) {
      SolutionPointerEntityImpl(this).also {
        it.snapshot = snapshot
        it.id = entityId
      }
    }
  }

  override fun getMetadata(): EntityMetadata =
    MetadataStorageImpl.getMetadataByTypeFqn("com.jetbrains.rider.projectView.workspace.SolutionPointerEntity") as EntityMetadata

  override fun getEntityInterface(): Class<out WorkspaceEntity> = SolutionPointerEntity::class.java

  /**
   * parents is not used: the pointer is rebuilt from its source alone, with no links.
   */
  override fun createDetachedEntity(parents: List<WorkspaceEntity.Builder<*>>): WorkspaceEntity.Builder<*> =
    com.jetbrains.rider.projectView.workspace.SolutionPointerEntity(entitySource)

  override fun getRequiredParents(): List<Class<out WorkspaceEntity>> = emptyList()

  /**
   * Two pointer datas are equal exactly when they are the same class and have equal sources.
   */
  override fun equals(other: Any?): Boolean =
    other != null && this.javaClass == other.javaClass && entitySource == (other as SolutionPointerEntityData).entitySource

  /**
   * With the source ignored there is nothing left to compare, so any two pointer datas of the same
   * class are equal.
   */
  override fun equalsIgnoringEntitySource(other: Any?): Boolean = other != null && this.javaClass == other.javaClass

  override fun hashCode(): Int = entitySource.hashCode()

  /**
   * This matches equalsIgnoringEntitySource: every pointer data gives the same hash when the
   * source is ignored.
   */
  override fun hashCodeIgnoringEntitySource(): Int = javaClass.hashCode()
}
