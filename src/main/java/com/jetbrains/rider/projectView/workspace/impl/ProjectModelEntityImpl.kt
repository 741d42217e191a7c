/*
 * Stores and exposes the workspace-model entity for one project model item. ProjectModelEntityData
 * holds the stored fields, ProjectModelEntityImpl is the read-only view a snapshot creates from
 * that data, and Builder is the mutable form. Entities form a tree through a one-to-many
 * parent/children link, and each can have at most one bridging child through a one-to-one link;
 * the bridging entity's file reuses both connection ids. A Builder keeps its fields and links
 * locally until applyToBuilder attaches it to a MutableEntityStorage, and from then on its getters
 * and setters work on that storage. The descriptor and entity source must be set before it is
 * applied.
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
import com.intellij.platform.workspace.storage.impl.extractOneToManyChildren
import com.intellij.platform.workspace.storage.impl.extractOneToManyParent
import com.intellij.platform.workspace.storage.impl.extractOneToOneChild
import com.intellij.platform.workspace.storage.impl.updateOneToManyChildrenOfParent
import com.intellij.platform.workspace.storage.impl.updateOneToManyParentOfChild
import com.intellij.platform.workspace.storage.impl.updateOneToOneChildOfParent
import com.intellij.platform.workspace.storage.instrumentation.EntityStorageInstrumentation
import com.intellij.platform.workspace.storage.instrumentation.MutableEntityStorageInstrumentation
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.jetbrains.rider.model.RdProjectModelItemDescriptor
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.ProjectModelEntityBuilder
import com.jetbrains.rider.projectView.workspace.ProjectModelEntityType
import com.jetbrains.rider.projectView.workspace.ProjectModelPathBridgingEntity
import com.jetbrains.rider.projectView.workspace.ProjectModelPathBridgingEntityBuilder

/**
 * Read-only view over one ProjectModelEntityData; the parent, the children and the bridge are read from
 * the snapshot's links.
 */
internal class ProjectModelEntityImpl(private val dataSource: ProjectModelEntityData) : ProjectModelEntity, WorkspaceEntityBase(dataSource) {

  companion object {
    /**
     * One-to-many link from a parent ProjectModelEntity to its child ProjectModelEntity items. The
     * final true lets a child have no parent, so entities with a null parentEntity can be the
     * roots of the tree.
     */
    internal val PARENTENTITY_CONNECTION_ID: ConnectionId = ConnectionId.create(ProjectModelEntity::class.java, ProjectModelEntity::class.java, ConnectionId.ConnectionType.ONE_TO_MANY, true)
    /**
     * One-to-one link from a ProjectModelEntity to its ProjectModelPathBridgingEntity. The final
     * false means a bridge cannot exist without its parent, which matches the bridge's required
     * parent and its non-null bridgesFrom.
     */
    internal val POSSIBLEBRIDGE_CONNECTION_ID: ConnectionId = ConnectionId.create(ProjectModelEntity::class.java, ProjectModelPathBridgingEntity::class.java, ConnectionId.ConnectionType.ONE_TO_ONE, false)

    /**
     * The view and the Builder both report this list, so the storage knows that this entity takes
     * part in both links.
     */
    private val connections = listOf(PARENTENTITY_CONNECTION_ID, POSSIBLEBRIDGE_CONNECTION_ID)
  }

  override val descriptor: RdProjectModelItemDescriptor
    get() = dataSource.descriptor

  override val url: VirtualFileUrl?
    get() = dataSource.url

  override val alternativeUrls: List<VirtualFileUrl>
    get() = dataSource.alternativeUrls

  /**
   * Read from the snapshot on every access, so the result follows the snapshot this view belongs
   * to. It is null when no bridge is linked.
   */
  override val possibleBridge: ProjectModelPathBridgingEntity?
    get() = snapshot.extractOneToOneChild(POSSIBLEBRIDGE_CONNECTION_ID, this)

  override val parentEntity: ProjectModelEntity?
    get() = snapshot.extractOneToManyParent(PARENTENTITY_CONNECTION_ID, this)

  /**
   * toList builds a new list from the extracted children on every access.
   */
  override val childrenEntities: List<ProjectModelEntity>
    get() = snapshot.extractOneToManyChildren<ProjectModelEntity>(PARENTENTITY_CONNECTION_ID, this).toList()

  override val entitySource: EntitySource
    get() = dataSource.entitySource

  override fun connectionIdList(): List<ConnectionId> = connections

  override fun toString(): String = "ProjectModelEntity(${dataSource.descriptor.name})"

  /**
   * Detached, it keeps its data and links itself; added to a storage ([diff] set), it edits that
   * storage's data and links directly.
   */
  internal class Builder(result: ProjectModelEntityData?) : ModifiableWorkspaceEntityBase<ProjectModelEntity, ProjectModelEntityData>(result), ProjectModelEntityBuilder {
    /**
     * Starts from empty data, so descriptor stays uninitialized until it is set.
     */
    internal constructor() : this(ProjectModelEntityData())

    /**
     * If the builder is already attached, only the same storage is accepted: diff is re-pointed
     * and nothing is added again, while any other storage raises an error. Otherwise the data is
     * added and the id is derived from it. The local data copy is then dropped, so later reads go
     * to the storage. Links recorded while detached are moved into the storage, and finally the
     * required fields are checked. The check runs after the data is already in the builder.
     */
    override fun applyToBuilder(builder: MutableEntityStorage) {
      if (this.diff != null) {
        if (existsInBuilder(builder)) {
          this.diff = builder
          return
        }
        error("Entity ProjectModelEntity is already created in a different builder")
      }
      this.diff = builder
      addToBuilder()
      this.id = getEntityData().createEntityId()
      this.currentEntityData = null
      // This step needs diff and id to be set first, because it moves the links held in
      // entityLinks into builder under this id.
      processLinkedEntities(builder)
      checkInitialized()
    }

    /**
     * url and alternativeUrls have defaults, so only entitySource and descriptor can be missing
     * here.
     */
    private fun checkInitialized() {
      if (!getEntityData().isEntitySourceInitialized()) error("Field WorkspaceEntity#entitySource should be initialized")
      if (!getEntityData().isDescriptorInitialized()) error("Field ProjectModelEntity#descriptor should be initialized")
    }

    override fun connectionIdList(): List<ConnectionId> = connections

    /**
     * Copies the fields of dataSource onto this builder. A field is written only when it differs,
     * so changedProperty lists only real changes. alternativeUrls is copied into a new mutable
     * list so that the builder does not share the source's list. The parent references are then
     * updated from parents.
     */
    override fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?) {
      dataSource as ProjectModelEntity
      if (this.entitySource != dataSource.entitySource) this.entitySource = dataSource.entitySource
      if (this.descriptor != dataSource.descriptor) this.descriptor = dataSource.descriptor
      if (this.url != dataSource.url) this.url = dataSource.url
      if (this.alternativeUrls != dataSource.alternativeUrls) this.alternativeUrls = dataSource.alternativeUrls.toMutableList()
      updateChildToParentReferences(parents)
    }

    /**
     * Every setter follows the same order: checkModificationAllowed guards the write,
     * getEntityData(true) gives writable data, and the property name is recorded in
     * changedProperty.
     */
    override var entitySource: EntitySource
      get() = getEntityData().entitySource
      set(value) {
        checkModificationAllowed()
        getEntityData(true).entitySource = value
        changedProperty.add("entitySource")
      }

    override var descriptor: RdProjectModelItemDescriptor
      get() = getEntityData().descriptor
      set(value) {
        checkModificationAllowed()
        getEntityData(true).descriptor = value
        changedProperty.add("descriptor")
      }

    override var url: VirtualFileUrl?
      get() = getEntityData().url
      set(value) {
        checkModificationAllowed()
        getEntityData(true).url = value
        changedProperty.add("url")
      }

    /**
     * The getter returns the data's own list, not a copy, so edits made through it reach the data
     * without passing through the setter.
     */
    override var alternativeUrls: MutableList<VirtualFileUrl>
      get() = getEntityData().alternativeUrls
      set(value) {
        checkModificationAllowed()
        getEntityData(true).alternativeUrls = value
        changedProperty.add("alternativeUrls")
      }

    /**
     * When attached, the child builder is read from the storage. When detached, it is read from
     * entityLinks under EntityLink(true, ...), the child side of the link. The as? cast gives null
     * when nothing is linked.
     */
    override var possibleBridge: ProjectModelPathBridgingEntityBuilder?
      get() {
        val _diff = diff
        return if (_diff != null) {
          (_diff as MutableEntityStorageInstrumentation).getOneChildBuilder(POSSIBLEBRIDGE_CONNECTION_ID, this) as? ProjectModelPathBridgingEntityBuilder
        }
        else {
          entityLinks[EntityLink(true, POSSIBLEBRIDGE_CONNECTION_ID)] as? ProjectModelPathBridgingEntityBuilder
        }
      }
      set(value) {
        checkModificationAllowed()
        val _diff = diff
        // When attached, the one-to-one link is updated in the storage. When detached, it is only
        // recorded in entityLinks until applyToBuilder moves it.
        if (_diff != null) _diff.updateOneToOneChildOfParent(POSSIBLEBRIDGE_CONNECTION_ID, this, value)
        else entityLinks[EntityLink(true, POSSIBLEBRIDGE_CONNECTION_ID)] = value
        changedProperty.add("possibleBridge")
      }

    /**
     * The parent is kept under EntityLink(false, ...), the parent side of the link, while the
     * children use true on the same connection.
     */
    override var parentEntity: ProjectModelEntityBuilder?
      get() {
        val _diff = diff
        return if (_diff != null) {
          (_diff as MutableEntityStorageInstrumentation).getParentBuilder(PARENTENTITY_CONNECTION_ID, this) as? ProjectModelEntityBuilder
        }
        else {
          entityLinks[EntityLink(false, PARENTENTITY_CONNECTION_ID)] as? ProjectModelEntityBuilder
        }
      }
      set(value) {
        checkModificationAllowed()
        val _diff = diff
        if (_diff != null) _diff.updateOneToManyParentOfChild(PARENTENTITY_CONNECTION_ID, this, value)
        else entityLinks[EntityLink(false, PARENTENTITY_CONNECTION_ID)] = value
        changedProperty.add("parentEntity")
      }

    @Suppress("UNCHECKED_CAST")
    override var childrenEntities: List<ProjectModelEntityBuilder>
      get() {
        val _diff = diff
        return if (_diff != null) {
          (_diff as MutableEntityStorageInstrumentation).getManyChildrenBuilders(PARENTENTITY_CONNECTION_ID, this).toList() as List<ProjectModelEntityBuilder>
        }
        else {
          // When detached and no children were set, this returns an empty list rather than null.
          entityLinks[EntityLink(true, PARENTENTITY_CONNECTION_ID)] as? List<ProjectModelEntityBuilder> ?: emptyList()
        }
      }
      set(value) {
        checkModificationAllowed()
        val _diff = diff
        // Assigning replaces the whole child list rather than appending to it.
        if (_diff != null) _diff.updateOneToManyChildrenOfParent(PARENTENTITY_CONNECTION_ID, this, value)
        else entityLinks[EntityLink(true, PARENTENTITY_CONNECTION_ID)] = value
        changedProperty.add("childrenEntities")
      }

    override fun getEntityClass(): Class<ProjectModelEntity> = ProjectModelEntity::class.java
  }
}

/** Stored fields of one ProjectModelEntity; the descriptor must be set before the entity is added. */
internal class ProjectModelEntityData : WorkspaceEntityData<ProjectModelEntity>() {
  /**
   * descriptor has no default, so reading it before it is set throws. isDescriptorInitialized lets
   * checkInitialized test it without throwing.
   */
  lateinit var descriptor: RdProjectModelItemDescriptor
  var url: VirtualFileUrl? = null
  var alternativeUrls: MutableList<VirtualFileUrl> = ArrayList()

  internal fun isDescriptorInitialized(): Boolean = ::descriptor.isInitialized

  /**
   * Makes a builder with no local data that is tied to diff and carries this data's id, so its
   * reads go to the data stored in diff.
   */
  override fun wrapAsModifiable(diff: MutableEntityStorage): WorkspaceEntity.Builder<ProjectModelEntity> {
    val modifiable = ProjectModelEntityImpl.Builder(null)
    modifiable.diff = diff
    modifiable.id = createEntityId()
    return modifiable
  }

  /**
   * The view receives the snapshot and id that its link getters (parentEntity, childrenEntities
   * and possibleBridge) use for lookups.
   */
  override fun createEntity(snapshot: EntityStorageInstrumentation): ProjectModelEntity {
    val entityId = createEntityId()
    return snapshot.initializeEntity(entityId) {
      ProjectModelEntityImpl(this).also {
        it.snapshot = snapshot
        it.id = entityId
      }
    }
  }

  /**
   * Metadata is looked up by the fully qualified name of the entity interface and cast to
   * EntityMetadata.
   */
  override fun getMetadata(): EntityMetadata =
    MetadataStorageImpl.getMetadataByTypeFqn("com.jetbrains.rider.projectView.workspace.ProjectModelEntity") as EntityMetadata

  override fun getEntityInterface(): Class<out WorkspaceEntity> = ProjectModelEntity::class.java

  /**
   * Builds a new detached builder from this data's fields. A parent is set only when parents holds
   * exactly one ProjectModelEntityBuilder; with none or with several, singleOrNull gives null and
   * the entity is left without a parent.
   */
  override fun createDetachedEntity(parents: List<WorkspaceEntity.Builder<*>>): WorkspaceEntity.Builder<*> =
    ProjectModelEntityType(descriptor, alternativeUrls, entitySource) {
      this.url = this@ProjectModelEntityData.url
      parents.filterIsInstance<ProjectModelEntityBuilder>().singleOrNull()?.let { this.parentEntity = it }
    }

  /**
   * No parent is required, which is what lets root entities exist.
   */
  override fun getRequiredParents(): List<Class<out WorkspaceEntity>> = emptyList()

  /** The url list is copied so that a changed copy does not change the list of the data it came from. */
  override fun clone(): ProjectModelEntityData =
    (super.clone() as ProjectModelEntityData).also { it.alternativeUrls = ArrayList(alternativeUrls) }

  override fun equals(other: Any?): Boolean {
    // The classes must match exactly, so a subclass instance is never equal to this data.
    if (other == null || this.javaClass != other.javaClass) return false
    other as ProjectModelEntityData
    return entitySource == other.entitySource && equalsIgnoringEntitySource(other)
  }

  override fun equalsIgnoringEntitySource(other: Any?): Boolean {
    if (other == null || this.javaClass != other.javaClass) return false
    other as ProjectModelEntityData
    return descriptor == other.descriptor && url == other.url && alternativeUrls == other.alternativeUrls
  }

  /**
   * Combines the source hash with hashCodeIgnoringEntitySource, so data that differs only in its
   * source usually hashes differently.
   */
  override fun hashCode(): Int = 31 * entitySource.hashCode() + hashCodeIgnoringEntitySource()

  override fun hashCodeIgnoringEntitySource(): Int {
    var result = javaClass.hashCode()
    result = 31 * result + descriptor.hashCode()
    // url is nullable; Kotlin's hashCode on a null reference gives 0, so a missing url adds 31 *
    // result + 0.
    result = 31 * result + url.hashCode()
    result = 31 * result + alternativeUrls.hashCode()
    return result
  }
}
