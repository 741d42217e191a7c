// Stand-in for the host platform's workspace storage API: entities, sources, storages, changes, external mappings.
package com.intellij.platform.workspace.storage

import com.intellij.platform.workspace.storage.impl.ImmutableEntityStorageImpl
import com.intellij.platform.workspace.storage.impl.MutableEntityStorageImpl
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/** Where an entity comes from; updates replace the entities of chosen sources. */
interface EntitySource {
  val virtualFileUrl: VirtualFileUrl? get() = null
}

interface WorkspaceEntity {
  val entitySource: EntitySource

  /** The entity type this entity is of (the interface its class implements). */
  @Suppress("UNCHECKED_CAST")
  val entityInterface: Class<out WorkspaceEntity>
    get() = javaClass.interfaces.first { WorkspaceEntity::class.java.isAssignableFrom(it) } as Class<out WorkspaceEntity>

  /** A pointer that finds this entity again in a later snapshot. */
  fun <E : WorkspaceEntity> createPointer(): EntityPointer<E>

  /** A new or attached entity under construction. */
  interface Builder<T : WorkspaceEntity> : WorkspaceEntity {
    override var entitySource: EntitySource
  }
}

interface WorkspaceEntityWithSymbolicId : WorkspaceEntity {
  val symbolicId: SymbolicEntityId<WorkspaceEntityWithSymbolicId>
}

interface SymbolicEntityId<out E : WorkspaceEntityWithSymbolicId> {
  val presentableName: String
}

/** Finds its entity in a storage by the entity's id, as long as the entity was not removed. */
interface EntityPointer<out E : WorkspaceEntity> {
  fun resolve(storage: EntityStorage): E?
}

interface VirtualFileUrlIndex {
  fun findEntitiesByUrl(fileUrl: VirtualFileUrl): Sequence<WorkspaceEntity>
}

interface EntityStorage {
  fun <E : WorkspaceEntity> entities(entityClass: Class<E>): Sequence<E>
  fun <E : WorkspaceEntityWithSymbolicId> resolve(id: SymbolicEntityId<E>): E?
  fun <T> getExternalMapping(identifier: ExternalMappingKey<T>): ExternalEntityMapping<T>
  fun getVirtualFileUrlIndex(): VirtualFileUrlIndex

  /** The entities whose source [sourceFilter] accepts. */
  fun entitiesBySource(sourceFilter: (EntitySource) -> Boolean): Sequence<WorkspaceEntity> =
    entities(WorkspaceEntity::class.java).filter { sourceFilter(it.entitySource) }
}

interface ImmutableEntityStorage : EntityStorage {
  companion object {
    fun empty(): ImmutableEntityStorage = ImmutableEntityStorageImpl.EMPTY
  }
}

interface MutableEntityStorage : EntityStorage {
  fun <T : WorkspaceEntity> addEntity(entity: WorkspaceEntity.Builder<T>): T
  fun removeEntity(e: WorkspaceEntity): Boolean
  fun <T : WorkspaceEntity, M : WorkspaceEntity.Builder<out T>> modifyEntity(clazz: Class<M>, e: T, change: M.() -> Unit): T
  fun <T> getMutableExternalMapping(identifier: ExternalMappingKey<T>): MutableExternalEntityMapping<T>
  /** Removes this storage's entities whose source matches, then copies in those of [replaceWith] whose source matches. */
  fun replaceBySource(sourceFilter: (EntitySource) -> Boolean, replaceWith: EntityStorage)
  fun toSnapshot(): ImmutableEntityStorage
  fun hasChanges(): Boolean

  companion object {
    fun create(): MutableEntityStorage = MutableEntityStorageImpl.create()
    fun from(storage: ImmutableEntityStorage): MutableEntityStorage = MutableEntityStorageImpl.from(storage)
  }
}

sealed class EntityChange<T : WorkspaceEntity> {
  abstract val oldEntity: T?
  abstract val newEntity: T?

  data class Added<T : WorkspaceEntity>(override val newEntity: T) : EntityChange<T>() {
    override val oldEntity: T? get() = null
  }

  data class Removed<T : WorkspaceEntity>(override val oldEntity: T) : EntityChange<T>() {
    override val newEntity: T? get() = null
  }

  data class Replaced<T : WorkspaceEntity>(override val oldEntity: T, override val newEntity: T) : EntityChange<T>()
}

interface VersionedStorageChange {
  val storageBefore: ImmutableEntityStorage
  val storageAfter: ImmutableEntityStorage
  fun <T : WorkspaceEntity> getChanges(entityClass: Class<T>): List<EntityChange<T>>
  fun getAllChanges(): Sequence<EntityChange<*>>
}

class ExternalMappingKey<T> private constructor(val name: String) {
  override fun toString(): String = name

  companion object {
    fun <T> create(name: String): ExternalMappingKey<T> = ExternalMappingKey(name)
  }
}

interface ExternalEntityMapping<T> {
  fun getEntities(data: T): List<WorkspaceEntity>
  fun getFirstEntity(data: T): WorkspaceEntity?
  fun getDataByEntity(entity: WorkspaceEntity): T?
  fun size(): Int
}

interface MutableExternalEntityMapping<T> : ExternalEntityMapping<T> {
  fun addMapping(entity: WorkspaceEntity, data: T)
  fun addIfAbsent(entity: WorkspaceEntity, data: T): Boolean
  fun getOrPutDataByEntity(entity: WorkspaceEntity, defaultValue: () -> T): T
  fun removeMapping(entity: WorkspaceEntity): T?
}

/** A link kind between a parent and a child entity type. */
data class ConnectionId private constructor(
  val parentClass: Class<out WorkspaceEntity>,
  val childClass: Class<out WorkspaceEntity>,
  val connectionType: ConnectionType,
  val isParentNullable: Boolean
) {
  enum class ConnectionType { ONE_TO_ONE, ONE_TO_MANY, ONE_TO_ABSTRACT_MANY, ABSTRACT_ONE_TO_ONE }

  companion object {
    private val known = java.util.concurrent.CopyOnWriteArrayList<ConnectionId>()

    fun <Parent : WorkspaceEntity, Child : WorkspaceEntity> create(
      parentClass: Class<Parent>,
      childClass: Class<Child>,
      connectionType: ConnectionType,
      isParentNullable: Boolean
    ): ConnectionId {
      val id = ConnectionId(parentClass, childClass, connectionType, isParentNullable)
      if (id !in known) known.add(id)
      return id
    }

    /** The link kinds created so far between [parentClass] and [childClass]. */
    fun find(parentClass: Class<*>, childClass: Class<*>): ConnectionId? =
      known.firstOrNull { it.parentClass == parentClass && it.childClass == childClass }
  }
}

@Target(AnnotationTarget.CLASS)
annotation class GeneratedCodeApiVersion(val version: Int)

@Target(AnnotationTarget.CLASS)
annotation class GeneratedCodeImplVersion(val version: Int)

@RequiresOptIn
annotation class WorkspaceEntityInternalApi

/** The builder type of an entity type; generated companions extend it. */
abstract class EntityType<T : WorkspaceEntity, B : WorkspaceEntity.Builder<T>>
