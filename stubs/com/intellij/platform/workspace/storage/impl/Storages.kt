// Stand-in for the host platform's workspace storages: entity data by id, parent/child links, external mappings, url lookup.
package com.intellij.platform.workspace.storage.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.EntityChange
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.ExternalEntityMapping
import com.intellij.platform.workspace.storage.ExternalMappingKey
import com.intellij.platform.workspace.storage.ImmutableEntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.MutableExternalEntityMapping
import com.intellij.platform.workspace.storage.SymbolicEntityId
import com.intellij.platform.workspace.storage.VersionedStorageChange
import com.intellij.platform.workspace.storage.VirtualFileUrlIndex
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.WorkspaceEntityWithSymbolicId
import com.intellij.platform.workspace.storage.instrumentation.EntityStorageInstrumentation
import com.intellij.platform.workspace.storage.instrumentation.MutableEntityStorageInstrumentation
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import java.lang.reflect.Field
import java.util.concurrent.ConcurrentHashMap

/** Links are kept per (parent type, child type): child id to parent id, and parent id to its children in order. */
internal class StorageState(
  val datas: LinkedHashMap<Long, WorkspaceEntityData<*>> = LinkedHashMap(),
  val parentOf: HashMap<Pair<Class<*>, Class<*>>, HashMap<Long, Long>> = HashMap(),
  val childrenOf: HashMap<Pair<Class<*>, Class<*>>, HashMap<Long, LinkedHashSet<Long>>> = HashMap(),
  val mappings: HashMap<String, LinkedHashMap<Long, Any?>> = HashMap(),
  var nextId: Long = 1
) {
  fun copy(): StorageState = StorageState(
    LinkedHashMap(datas),
    HashMap(parentOf.mapValues { HashMap(it.value) }),
    HashMap(childrenOf.mapValues { e -> HashMap(e.value.mapValues { LinkedHashSet(it.value) }) }),
    HashMap(mappings.mapValues { LinkedHashMap(it.value) }),
    nextId
  )
}

internal fun ConnectionId.key(): Pair<Class<*>, Class<*>> = parentClass to childClass

abstract class AbstractEntityStorage internal constructor(internal val state: StorageState) : EntityStorageInstrumentation {
  fun dataOrNull(id: Long): WorkspaceEntityData<*>? = state.datas[id]
  fun dataOf(id: Long): WorkspaceEntityData<*> = state.datas[id] ?: error("No entity with id $id in the storage")

  fun entityOf(id: Long): WorkspaceEntity = dataOf(id).createEntity(this)

  val size: Int get() = state.datas.size

  /**
   * This stub builds a new entity object on every read, in snapshots as well as in builders. The
   * platform's immutable snapshot instead keeps one object per entity id and returns it on later
   * reads, so here two reads of the same entity give different instances.
   */
  override fun <T : WorkspaceEntity> initializeEntity(entityId: Long, newInstance: () -> T): T = newInstance()

  @Suppress("UNCHECKED_CAST")
  override fun <E : WorkspaceEntity> entities(entityClass: Class<E>): Sequence<E> =
    state.datas.values.toList().asSequence()
      .filter { entityClass.isAssignableFrom(it.getEntityInterface()) }
      .map { it.createEntity(this) as E }

  @Suppress("UNCHECKED_CAST")
  override fun <E : WorkspaceEntityWithSymbolicId> resolve(id: SymbolicEntityId<E>): E? =
    entities(WorkspaceEntityWithSymbolicId::class.java).firstOrNull { it.symbolicId == id } as E?

  override fun <T> getExternalMapping(identifier: ExternalMappingKey<T>): ExternalEntityMapping<T> = ExternalMappingView(this, identifier.name)

  override fun getVirtualFileUrlIndex(): VirtualFileUrlIndex = object : VirtualFileUrlIndex {
    override fun findEntitiesByUrl(fileUrl: VirtualFileUrl): Sequence<WorkspaceEntity> =
      state.datas.entries.toList().asSequence()
        .filter { (_, data) -> urlsOf(data).any { it == fileUrl } }
        .map { (id, _) -> entityOf(id) }
  }

  override fun getOneChild(connectionId: ConnectionId, parent: WorkspaceEntity): WorkspaceEntity? =
    getManyChildren(connectionId, parent).firstOrNull()

  override fun getManyChildren(connectionId: ConnectionId, parent: WorkspaceEntity): Sequence<WorkspaceEntity> {
    val ids = state.childrenOf[connectionId.key()]?.get((parent as WorkspaceEntityBase).id) ?: return emptySequence()
    return ids.toList().asSequence().filter { state.datas.containsKey(it) }.map { entityOf(it) }
  }

  override fun getParent(connectionId: ConnectionId, child: WorkspaceEntity): WorkspaceEntity? {
    val parentId = state.parentOf[connectionId.key()]?.get((child as WorkspaceEntityBase).id) ?: return null
    return if (state.datas.containsKey(parentId)) entityOf(parentId) else null
  }

  internal fun parentIdOf(key: Pair<Class<*>, Class<*>>, childId: Long): Long? = state.parentOf[key]?.get(childId)
  internal fun childIdsOf(key: Pair<Class<*>, Class<*>>, parentId: Long): List<Long> = state.childrenOf[key]?.get(parentId)?.toList() ?: emptyList()

  companion object {
    private val urlFields = ConcurrentHashMap<Class<*>, List<Field>>()

    /** The urls an entity's data holds: its fields of url type and of url lists. */
    internal fun urlsOf(data: WorkspaceEntityData<*>): List<VirtualFileUrl> {
      val fields = urlFields.getOrPut(data.javaClass) {
        generateSequence<Class<*>>(data.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
          .filter { VirtualFileUrl::class.java.isAssignableFrom(it.type) || Collection::class.java.isAssignableFrom(it.type) }
          .onEach { it.isAccessible = true }
          .toList()
      }
      val result = ArrayList<VirtualFileUrl>()
      for (f in fields) {
        when (val v = f.get(data)) {
          is VirtualFileUrl -> result.add(v)
          is Collection<*> -> v.filterIsInstanceTo(result)
        }
      }
      return result
    }
  }
}

private class ExternalMappingView<T>(val storage: AbstractEntityStorage, val name: String) : MutableExternalEntityMapping<T> {
  private val map: LinkedHashMap<Long, Any?>? get() = storage.state.mappings[name]

  private fun writable(): LinkedHashMap<Long, Any?> {
    check(storage is MutableEntityStorageImpl) { "A snapshot can not be changed" }
    return storage.state.mappings.getOrPut(name) { LinkedHashMap() }
  }

  override fun getEntities(data: T): List<WorkspaceEntity> =
    map?.entries?.filter { it.value == data && storage.dataOrNull(it.key) != null }?.map { storage.entityOf(it.key) } ?: emptyList()

  override fun getFirstEntity(data: T): WorkspaceEntity? = getEntities(data).firstOrNull()

  @Suppress("UNCHECKED_CAST")
  override fun getDataByEntity(entity: WorkspaceEntity): T? {
    val id = (entity as WorkspaceEntityBase).id
    if (storage.dataOrNull(id) == null) return null
    return map?.get(id) as T?
  }

  override fun size(): Int = map?.keys?.count { storage.dataOrNull(it) != null } ?: 0

  override fun addMapping(entity: WorkspaceEntity, data: T) {
    writable()[(entity as WorkspaceEntityBase).id] = data
  }

  override fun addIfAbsent(entity: WorkspaceEntity, data: T): Boolean {
    val id = (entity as WorkspaceEntityBase).id
    if (writable().containsKey(id)) return false
    writable()[id] = data
    return true
  }

  override fun getOrPutDataByEntity(entity: WorkspaceEntity, defaultValue: () -> T): T =
    getDataByEntity(entity) ?: defaultValue().also { addMapping(entity, it) }

  @Suppress("UNCHECKED_CAST")
  override fun removeMapping(entity: WorkspaceEntity): T? = writable().remove((entity as WorkspaceEntityBase).id) as T?
}

class ImmutableEntityStorageImpl internal constructor(state: StorageState) : AbstractEntityStorage(state), ImmutableEntityStorage {
  companion object {
    val EMPTY: ImmutableEntityStorageImpl = ImmutableEntityStorageImpl(StorageState())
  }
}

class MutableEntityStorageImpl internal constructor(state: StorageState) : AbstractEntityStorage(state), MutableEntityStorageInstrumentation {
  /** Ids whose data this builder copied for its own changes; other data may be shared with snapshots. */
  private val owned = HashSet<Long>()
  private var changed = false

  fun dataForWrite(id: Long): WorkspaceEntityData<*> {
    val data = dataOf(id)
    if (id in owned) return data
    val copy = data.clone()
    state.datas[id] = copy
    owned.add(id)
    changed = true
    return copy
  }

  internal fun addEntityData(data: WorkspaceEntityData<*>) {
    data.storageId = state.nextId++
    state.datas[data.storageId] = data
    owned.add(data.storageId)
    changed = true
  }

  /** The id of [entity] in this storage, adding it first when it is a builder not yet in a storage. */
  internal fun attach(entity: WorkspaceEntity): Long {
    if (entity is ModifiableWorkspaceEntityBase<*, *>) {
      if (entity.diff == null) addEntity(entity)
      return entity.id
    }
    return (entity as WorkspaceEntityBase).id
  }

  /** Links [childId] under [parentId]; a one-to-one parent keeps only its newest child. */
  internal fun link(connectionId: ConnectionId, parentId: Long, childId: Long) {
    val key = connectionId.key()
    val parents = state.parentOf.getOrPut(key) { HashMap() }
    val children = state.childrenOf.getOrPut(key) { HashMap() }
    parents[childId]?.let { children[it]?.remove(childId) }
    if (connectionId.connectionType == ConnectionId.ConnectionType.ONE_TO_ONE ||
        connectionId.connectionType == ConnectionId.ConnectionType.ABSTRACT_ONE_TO_ONE) {
      children[parentId]?.toList()?.forEach { if (it != childId) parents.remove(it) }
      children[parentId]?.clear()
    }
    parents[childId] = parentId
    children.getOrPut(parentId) { LinkedHashSet() }.add(childId)
    changed = true
  }

  internal fun unlinkChild(key: Pair<Class<*>, Class<*>>, childId: Long) {
    val parentId = state.parentOf[key]?.remove(childId) ?: return
    state.childrenOf[key]?.get(parentId)?.remove(childId)
    changed = true
  }

  internal fun unlinkChildren(key: Pair<Class<*>, Class<*>>, parentId: Long) {
    val children = state.childrenOf[key]?.remove(parentId) ?: return
    children.forEach { state.parentOf[key]?.remove(it) }
    changed = true
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : WorkspaceEntity> addEntity(entity: WorkspaceEntity.Builder<T>): T {
    val builder = entity as ModifiableWorkspaceEntityBase<T, *>
    builder.applyToBuilder(this)
    return entityOf(builder.id) as T
  }

  /** Removes the entity and, with it, every entity linked under it. */
  override fun removeEntity(e: WorkspaceEntity): Boolean {
    val id = (e as WorkspaceEntityBase).id
    if (!state.datas.containsKey(id)) return false
    val toRemove = LinkedHashSet<Long>()
    fun collect(id: Long) {
      if (!toRemove.add(id)) return
      state.childrenOf.values.forEach { byParent -> byParent[id]?.toList()?.forEach { collect(it) } }
    }
    collect(id)
    for (removed in toRemove) {
      state.datas.remove(removed)
      owned.remove(removed)
      state.parentOf.forEach { (key, parents) ->
        parents.remove(removed)?.let { p -> state.childrenOf[key]?.get(p)?.remove(removed) }
      }
      state.childrenOf.forEach { (key, children) ->
        children.remove(removed)?.forEach { state.parentOf[key]?.remove(it) }
      }
      state.mappings.values.forEach { it.remove(removed) }
    }
    changed = true
    return true
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : WorkspaceEntity, M : WorkspaceEntity.Builder<out T>> modifyEntity(clazz: Class<M>, e: T, change: M.() -> Unit): T {
    val id = (e as WorkspaceEntityBase).id
    val data = dataForWrite(id)
    val builder = data.wrapAsModifiable(this) as M
    builder.change()
    changed = true
    return entityOf(id) as T
  }

  override fun <T> getMutableExternalMapping(identifier: ExternalMappingKey<T>): MutableExternalEntityMapping<T> =
    getExternalMapping(identifier) as MutableExternalEntityMapping<T>

  /**
   * This stub removes every entity whose source passes the filter. It then adds copies of the
   * matching entities of replaceWith under fresh ids, carrying over only the links and mappings
   * whose ends were all copied. The platform's replaceBySource instead matches entities that did
   * not change and keeps them. Because of this, entities that are identical on both sides still
   * show up here as removed and added when two snapshots are compared.
   */
  override fun replaceBySource(sourceFilter: (EntitySource) -> Boolean, replaceWith: EntityStorage) {
    val source = replaceWith as AbstractEntityStorage
    state.datas.entries.filter { sourceFilter(it.value.entitySource) }.map { it.key }.forEach { id ->
      if (state.datas.containsKey(id)) removeSingle(id)
    }
    val newIds = HashMap<Long, Long>()
    for ((oldId, data) in source.state.datas) {
      if (!sourceFilter(data.entitySource)) continue
      val copy = data.clone()
      addEntityData(copy)
      newIds[oldId] = copy.storageId
    }
    for ((key, parents) in source.state.parentOf) {
      for ((child, parent) in parents) {
        val newChild = newIds[child] ?: continue
        val newParent = newIds[parent] ?: continue
        state.parentOf.getOrPut(key) { HashMap() }[newChild] = newParent
      }
    }
    for ((key, byParent) in source.state.childrenOf) {
      for ((parent, children) in byParent) {
        val newParent = newIds[parent] ?: continue
        val set = state.childrenOf.getOrPut(key) { HashMap() }.getOrPut(newParent) { LinkedHashSet() }
        children.mapNotNullTo(set) { newIds[it] }
      }
    }
    for ((name, map) in source.state.mappings) {
      val target = state.mappings.getOrPut(name) { LinkedHashMap() }
      for ((id, value) in map) newIds[id]?.let { target[it] = value }
    }
    changed = true
  }

  /** Removes one entity without the entities under it (they are removed by the same filter or stay unlinked). */
  private fun removeSingle(id: Long) {
    state.datas.remove(id)
    owned.remove(id)
    state.parentOf.forEach { (key, parents) -> parents.remove(id)?.let { p -> state.childrenOf[key]?.get(p)?.remove(id) } }
    state.childrenOf.forEach { (key, children) -> children.remove(id)?.forEach { state.parentOf[key]?.remove(it) } }
    state.mappings.values.forEach { it.remove(id) }
  }

  override fun toSnapshot(): ImmutableEntityStorage {
    owned.clear()
    return ImmutableEntityStorageImpl(state.copy())
  }

  override fun hasChanges(): Boolean = changed

  override fun getOneChildBuilder(connectionId: ConnectionId, parent: WorkspaceEntity.Builder<*>): WorkspaceEntity.Builder<*>? =
    getManyChildrenBuilders(connectionId, parent).firstOrNull()

  override fun getManyChildrenBuilders(connectionId: ConnectionId, parent: WorkspaceEntity.Builder<*>): Sequence<WorkspaceEntity.Builder<*>> =
    childIdsOf(connectionId.key(), (parent as WorkspaceEntityBase).id).asSequence()
      .filter { state.datas.containsKey(it) }
      .map { dataOf(it).wrapAsModifiable(this) }

  override fun getParentBuilder(connectionId: ConnectionId, child: WorkspaceEntity.Builder<*>): WorkspaceEntity.Builder<*>? {
    val parentId = parentIdOf(connectionId.key(), (child as WorkspaceEntityBase).id) ?: return null
    return dataOrNull(parentId)?.wrapAsModifiable(this)
  }

  companion object {
    fun create(): MutableEntityStorageImpl = MutableEntityStorageImpl(StorageState())
    fun from(storage: ImmutableEntityStorage): MutableEntityStorageImpl = MutableEntityStorageImpl((storage as AbstractEntityStorage).state.copy())
  }
}

/** The changes between two snapshots, found by comparing the data kept under each id. */
open class VersionedStorageChangeInternal(
  override val storageBefore: ImmutableEntityStorage,
  override val storageAfter: ImmutableEntityStorage
) : VersionedStorageChange {
  private val changes: List<EntityChange<*>> by lazy {
    val before = (storageBefore as AbstractEntityStorage)
    val after = (storageAfter as AbstractEntityStorage)
    val result = ArrayList<EntityChange<*>>()
    for ((id, data) in before.state.datas) {
      val newData = after.dataOrNull(id)
      if (newData == null) result.add(EntityChange.Removed(before.entityOf(id)))
      else if (newData !== data) result.add(EntityChange.Replaced(before.entityOf(id), after.entityOf(id)))
    }
    for (id in after.state.datas.keys) {
      if (before.dataOrNull(id) == null) result.add(EntityChange.Added(after.entityOf(id)))
    }
    result
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : WorkspaceEntity> getChanges(entityClass: Class<T>): List<EntityChange<T>> =
    changes.filter { entityClass.isInstance(it.oldEntity ?: it.newEntity) } as List<EntityChange<T>>

  override fun getAllChanges(): Sequence<EntityChange<*>> = changes.asSequence()
}
