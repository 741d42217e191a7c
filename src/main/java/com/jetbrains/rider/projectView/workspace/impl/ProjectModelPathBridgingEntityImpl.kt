/*
 * Stores and exposes the entity that bridges a ProjectModelEntity to a list of urls.
 * ProjectModelPathBridgingEntityData holds the urls, ProjectModelPathBridgingEntityImpl is the
 * read-only view a snapshot builds from that data, and Builder is the mutable form. The entity is
 * the one-to-one child of a ProjectModelEntity and uses POSSIBLEBRIDGE_CONNECTION_ID from
 * ProjectModelEntityImpl, so both ends read the same link. A Builder holds its link in entityLinks
 * until applyToBuilder attaches it to a storage, and after that it reads and writes through the
 * storage. The parent is required, and bridgesFrom is non-null on both the view and the builder.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.EntityLink
import com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityData
import com.intellij.platform.workspace.storage.impl.extractOneToOneParent
import com.intellij.platform.workspace.storage.impl.updateOneToOneParentOfChild
import com.intellij.platform.workspace.storage.instrumentation.EntityStorageInstrumentation
import com.intellij.platform.workspace.storage.instrumentation.MutableEntityStorageInstrumentation
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.ProjectModelEntityBuilder
import com.jetbrains.rider.projectView.workspace.ProjectModelPathBridgingEntity
import com.jetbrains.rider.projectView.workspace.ProjectModelPathBridgingEntityBuilder

/** Read-only view over one ProjectModelPathBridgingEntityData; the entity it bridges from is its parent. */
internal class ProjectModelPathBridgingEntityImpl(private val dataSource: ProjectModelPathBridgingEntityData) : ProjectModelPathBridgingEntity, WorkspaceEntityBase(dataSource) {

  companion object {
    /**
     * The bridge link is the only connection this entity has.
     */
    private val connections = listOf(ProjectModelEntityImpl.POSSIBLEBRIDGE_CONNECTION_ID)
  }

  override val urls: List<VirtualFileUrl>
    get() = dataSource.urls

  /**
   * The !! throws if the snapshot holds no parent for this entity. Because the parent is required,
   * a stored bridge is expected to have one.
   */
  override val bridgesFrom: ProjectModelEntity
    get() = snapshot.extractOneToOneParent(ProjectModelEntityImpl.POSSIBLEBRIDGE_CONNECTION_ID, this)!!

  override val entitySource: EntitySource
    get() = dataSource.entitySource

  override fun connectionIdList(): List<ConnectionId> = connections

  internal class Builder(result: ProjectModelPathBridgingEntityData?) : ModifiableWorkspaceEntityBase<ProjectModelPathBridgingEntity, ProjectModelPathBridgingEntityData>(result), ProjectModelPathBridgingEntityBuilder {
    internal constructor() : this(ProjectModelPathBridgingEntityData())

    /**
     * Follows the same attach order as ProjectModelEntityImpl.Builder. Only entitySource is
     * checked, because urls defaults to an empty list and the parent link is not checked here.
     */
    override fun applyToBuilder(builder: MutableEntityStorage) {
      if (this.diff != null) {
        if (existsInBuilder(builder)) {
          this.diff = builder
          return
        }
        error("Entity ProjectModelPathBridgingEntity is already created in a different builder")
      }
      this.diff = builder
      addToBuilder()
      this.id = getEntityData().createEntityId()
      this.currentEntityData = null
      processLinkedEntities(builder)
      if (!getEntityData().isEntitySourceInitialized()) error("Field WorkspaceEntity#entitySource should be initialized")
    }

    override fun connectionIdList(): List<ConnectionId> = connections

    /**
     * Fields are written only when they differ from dataSource, and urls is copied into a new list
     * before the parent references are updated.
     */
    override fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?) {
      dataSource as ProjectModelPathBridgingEntity
      if (this.entitySource != dataSource.entitySource) this.entitySource = dataSource.entitySource
      if (this.urls != dataSource.urls) this.urls = dataSource.urls.toMutableList()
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
     * The getter returns the data's own list, so edits made through it bypass the setter and
     * changedProperty.
     */
    override var urls: MutableList<VirtualFileUrl>
      get() = getEntityData().urls
      set(value) {
        checkModificationAllowed()
        getEntityData(true).urls = value
        changedProperty.add("urls")
      }

    /**
     * The lookup uses the storage when attached and entityLinks under the parent side (false) when
     * detached. The hard cast throws if no parent has been set yet, so reading this before
     * assigning it fails.
     */
    override var bridgesFrom: ProjectModelEntityBuilder
      get() {
        val _diff = diff
        val parent = if (_diff != null) {
          (_diff as MutableEntityStorageInstrumentation).getParentBuilder(ProjectModelEntityImpl.POSSIBLEBRIDGE_CONNECTION_ID, this)
        }
        else {
          entityLinks[EntityLink(false, ProjectModelEntityImpl.POSSIBLEBRIDGE_CONNECTION_ID)]
        }
        return parent as ProjectModelEntityBuilder
      }
      set(value) {
        checkModificationAllowed()
        val _diff = diff
        // Setting the parent of the child updates the same one-to-one link that
        // ProjectModelEntity.possibleBridge reads from the other side.
        if (_diff != null) _diff.updateOneToOneParentOfChild(ProjectModelEntityImpl.POSSIBLEBRIDGE_CONNECTION_ID, this, value)
        else entityLinks[EntityLink(false, ProjectModelEntityImpl.POSSIBLEBRIDGE_CONNECTION_ID)] = value
        changedProperty.add("bridgesFrom")
      }

    override fun getEntityClass(): Class<ProjectModelPathBridgingEntity> = ProjectModelPathBridgingEntity::class.java
  }
}

/**
 * Stored field of one bridging entity: its url list, which starts empty.
 */
internal class ProjectModelPathBridgingEntityData : WorkspaceEntityData<ProjectModelPathBridgingEntity>() {
  var urls: MutableList<VirtualFileUrl> = ArrayList()

  /**
   * The returned builder has no local data and reads the data stored in diff under this data's id.
   */
  override fun wrapAsModifiable(diff: MutableEntityStorage): WorkspaceEntity.Builder<ProjectModelPathBridgingEntity> {
    val modifiable = ProjectModelPathBridgingEntityImpl.Builder(null)
    modifiable.diff = diff
    modifiable.id = createEntityId()
    return modifiable
  }

  override fun createEntity(snapshot: EntityStorageInstrumentation): ProjectModelPathBridgingEntity {
    val entityId = createEntityId()
    return snapshot.initializeEntity(entityId) {
      ProjectModelPathBridgingEntityImpl(this).also {
        it.snapshot = snapshot
        it.id = entityId
      }
    }
  }

  override fun getMetadata(): EntityMetadata =
    MetadataStorageImpl.getMetadataByTypeFqn("com.jetbrains.rider.projectView.workspace.ProjectModelPathBridgingEntity") as EntityMetadata

  override fun getEntityInterface(): Class<out WorkspaceEntity> = ProjectModelPathBridgingEntity::class.java

  /**
   * Makes a fresh detached builder from the urls and source. bridgesFrom is set only when parents
   * holds exactly one ProjectModelEntityBuilder.
   */
  override fun createDetachedEntity(parents: List<WorkspaceEntity.Builder<*>>): WorkspaceEntity.Builder<*> =
    com.jetbrains.rider.projectView.workspace.ProjectModelPathBridgingEntity(urls, entitySource) {
      parents.filterIsInstance<ProjectModelEntityBuilder>().singleOrNull()?.let { this.bridgesFrom = it }
    }

  /**
   * A bridge cannot be stored without a ProjectModelEntity parent.
   */
  override fun getRequiredParents(): List<Class<out WorkspaceEntity>> = listOf(ProjectModelEntity::class.java)

  /**
   * The clone gets its own url list, so changes to the clone do not reach this data.
   */
  override fun clone(): ProjectModelPathBridgingEntityData =
    (super.clone() as ProjectModelPathBridgingEntityData).also { it.urls = ArrayList(urls) }

  /**
   * Two bridges are equal when their classes match exactly and their sources and url lists are
   * equal; the url lists are compared element by element in order.
   */
  override fun equals(other: Any?): Boolean {
    if (other == null || this.javaClass != other.javaClass) return false
    other as ProjectModelPathBridgingEntityData
    return entitySource == other.entitySource && urls == other.urls
  }

  override fun equalsIgnoringEntitySource(other: Any?): Boolean {
    if (other == null || this.javaClass != other.javaClass) return false
    return urls == (other as ProjectModelPathBridgingEntityData).urls
  }

  override fun hashCode(): Int = 31 * entitySource.hashCode() + urls.hashCode()

  /**
   * javaClass.hashCode() is mixed in so that hashes ignoring the source still depend on the data
   * type as well as on urls.
   */
  override fun hashCodeIgnoringEntitySource(): Int = 31 * javaClass.hashCode() + urls.hashCode()
}
