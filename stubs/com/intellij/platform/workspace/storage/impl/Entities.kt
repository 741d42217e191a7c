// Stand-in for the host platform's workspace storage bases that generated entity code builds on.
package com.intellij.platform.workspace.storage.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.EntityPointer
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.instrumentation.EntityStorageInstrumentation
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/** The stored fields of one entity; a storage keeps these by id and builds entity views over them. */
abstract class WorkspaceEntityData<E : WorkspaceEntity> : Cloneable {
  lateinit var entitySource: EntitySource
  internal var storageId: Long = -1

  fun isEntitySourceInitialized(): Boolean = ::entitySource.isInitialized

  fun createEntityId(): Long = storageId

  abstract fun wrapAsModifiable(diff: MutableEntityStorage): WorkspaceEntity.Builder<E>
  abstract fun createEntity(snapshot: EntityStorageInstrumentation): E
  abstract fun getMetadata(): EntityMetadata
  abstract fun getEntityInterface(): Class<out WorkspaceEntity>
  abstract fun createDetachedEntity(parents: List<WorkspaceEntity.Builder<*>>): WorkspaceEntity.Builder<*>
  abstract fun getRequiredParents(): List<Class<out WorkspaceEntity>>
  abstract fun equalsIgnoringEntitySource(other: Any?): Boolean
  abstract fun hashCodeIgnoringEntitySource(): Int

  @Suppress("UNCHECKED_CAST")
  public override fun clone(): WorkspaceEntityData<E> = super.clone() as WorkspaceEntityData<E>
}

/** A link slot of a builder not yet in a storage: the link kind and whether the value held is the child side. */
data class EntityLink(val isThisFieldChild: Boolean, val connectionId: ConnectionId)

/** The view of one entity in one storage. Two views are equal when they show the same stored data. */
abstract class WorkspaceEntityBase(private val initialData: WorkspaceEntityData<*>?) : WorkspaceEntity {
  open var id: Long = -1
  private var _snapshot: EntityStorageInstrumentation? = null
  var snapshot: EntityStorageInstrumentation
    get() = _snapshot ?: error("Entity is not in a storage")
    set(value) { _snapshot = value }

  internal val snapshotOrNull: EntityStorageInstrumentation? get() = _snapshot

  /** Reads are not tracked by this host. */
  protected fun readField(fieldName: String) {}

  abstract fun connectionIdList(): List<ConnectionId>

  override fun <E : WorkspaceEntity> createPointer(): EntityPointer<E> = EntityPointerImpl(id, initialData?.javaClass)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is WorkspaceEntityBase || other.javaClass != javaClass) return false
    val mine = (_snapshot as? AbstractEntityStorage) ?: return false
    val theirs = (other._snapshot as? AbstractEntityStorage) ?: return false
    return id == other.id && mine.dataOrNull(id) === theirs.dataOrNull(other.id)
  }

  override fun hashCode(): Int = id.hashCode()

  override fun toString(): String = "${javaClass.simpleName}(id=$id)"
}

internal class EntityPointerImpl<E : WorkspaceEntity>(private val id: Long, private val dataClass: Class<*>?) : EntityPointer<E> {
  @Suppress("UNCHECKED_CAST")
  override fun resolve(storage: EntityStorage): E? {
    val s = storage as AbstractEntityStorage
    val data = s.dataOrNull(id) ?: return null
    if (dataClass != null && data.javaClass != dataClass) return null
    return s.entityOf(id) as E
  }

  override fun equals(other: Any?): Boolean = other is EntityPointerImpl<*> && other.id == id && other.dataClass == dataClass
  override fun hashCode(): Int = id.hashCode()
}

/**
 * A builder of one entity: before it is added to a storage it holds its own data and links; once added
 * ([diff] set) it reads and writes the data kept by that storage.
 */
abstract class ModifiableWorkspaceEntityBase<T : WorkspaceEntity, E : WorkspaceEntityData<T>>(
  var currentEntityData: E?
) : WorkspaceEntityBase(currentEntityData), WorkspaceEntity.Builder<T> {
  var diff: MutableEntityStorage? = null
  val changedProperty: MutableSet<String> = LinkedHashSet()
  val entityLinks: MutableMap<EntityLink, Any?> = HashMap()

  @Suppress("UNCHECKED_CAST")
  fun getEntityData(supposedModification: Boolean = false): E {
    currentEntityData?.let { return it }
    val storage = diff as? MutableEntityStorageImpl ?: error("Builder has neither data nor storage")
    return (if (supposedModification) storage.dataForWrite(id) else storage.dataOf(id)) as E
  }

  fun checkModificationAllowed() {}

  fun existsInBuilder(builder: MutableEntityStorage): Boolean =
    id >= 0 && (builder as MutableEntityStorageImpl).dataOrNull(id) === (diff as? MutableEntityStorageImpl)?.dataOrNull(id)

  fun addToBuilder() {
    (diff as MutableEntityStorageImpl).addEntityData(getEntityData())
  }

  /** Makes the links set while this builder was detached, adding the detached entities they point to. */
  fun processLinkedEntities(builder: MutableEntityStorage) {
    val storage = builder as MutableEntityStorageImpl
    val links = entityLinks.toList()
    entityLinks.clear()
    for ((link, value) in links) {
      val values: List<Any?> = if (value is List<*>) value else listOf(value)
      for (other in values) {
        if (other == null) continue
        val otherId = storage.attach(other as WorkspaceEntity)
        if (link.isThisFieldChild) storage.link(link.connectionId, id, otherId)
        else storage.link(link.connectionId, otherId, id)
      }
    }
  }

  /** Urls are found by scanning the stored data; nothing to keep here. */
  fun index(entity: WorkspaceEntity, propertyName: String, virtualFileUrl: VirtualFileUrl?) {}
  fun index(entity: WorkspaceEntity, propertyName: String, virtualFileUrls: Collection<VirtualFileUrl>) {}

  fun updateChildToParentReferences(parents: Set<WorkspaceEntity>?) {
    val storage = diff as? MutableEntityStorageImpl ?: return
    parents?.forEach { parent ->
      val conn = connectionIdList().firstOrNull { it.parentClass.isInstance(parent) && !it.childClass.isInstance(parent) } ?: return@forEach
      storage.link(conn, storage.attach(parent), id)
    }
  }

  abstract fun applyToBuilder(builder: MutableEntityStorage)
  abstract fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?)
  abstract fun getEntityClass(): Class<T>

  override fun equals(other: Any?): Boolean = this === other
  override fun hashCode(): Int = System.identityHashCode(this)
}
