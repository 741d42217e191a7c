// Stand-in for the host platform's helpers that generated entity code uses to read and set parent/child links.
package com.intellij.platform.workspace.storage.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.instrumentation.EntityStorageInstrumentation
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

@Suppress("UNCHECKED_CAST")
fun <Child : WorkspaceEntity> EntityStorage.extractOneToOneChild(connectionId: ConnectionId, parent: WorkspaceEntity): Child? =
  (this as EntityStorageInstrumentation).getOneChild(connectionId, parent) as Child?

@Suppress("UNCHECKED_CAST")
fun <Child : WorkspaceEntity> EntityStorage.extractOneToManyChildren(connectionId: ConnectionId, parent: WorkspaceEntity): Sequence<Child> =
  (this as EntityStorageInstrumentation).getManyChildren(connectionId, parent) as Sequence<Child>

@Suppress("UNCHECKED_CAST")
fun <Parent : WorkspaceEntity> EntityStorage.extractOneToOneParent(connectionId: ConnectionId, child: WorkspaceEntity): Parent? =
  (this as EntityStorageInstrumentation).getParent(connectionId, child) as Parent?

@Suppress("UNCHECKED_CAST")
fun <Parent : WorkspaceEntity> EntityStorage.extractOneToManyParent(connectionId: ConnectionId, child: WorkspaceEntity): Parent? =
  (this as EntityStorageInstrumentation).getParent(connectionId, child) as Parent?

/** Makes [child] the only child of [parent] by this link; null unlinks the present child. */
fun MutableEntityStorage.updateOneToOneChildOfParent(connectionId: ConnectionId, parent: WorkspaceEntity, child: WorkspaceEntity?) {
  val storage = this as MutableEntityStorageImpl
  val parentId = storage.attach(parent)
  if (child == null) storage.unlinkChildren(connectionId.key(), parentId)
  else storage.link(connectionId, parentId, storage.attach(child))
}

/** Makes [children] the children of [parent] by this link, in order; children no longer listed are unlinked. */
fun MutableEntityStorage.updateOneToManyChildrenOfParent(connectionId: ConnectionId, parent: WorkspaceEntity, children: List<WorkspaceEntity>) {
  val storage = this as MutableEntityStorageImpl
  val parentId = storage.attach(parent)
  storage.unlinkChildren(connectionId.key(), parentId)
  children.forEach { storage.link(connectionId, parentId, storage.attach(it)) }
}

/** Puts [child] under [parent] by this link; null takes it from its present parent. */
fun MutableEntityStorage.updateOneToManyParentOfChild(connectionId: ConnectionId, child: WorkspaceEntity, parent: WorkspaceEntity?) {
  val storage = this as MutableEntityStorageImpl
  val childId = storage.attach(child)
  if (parent == null) storage.unlinkChild(connectionId.key(), childId)
  else storage.link(connectionId, storage.attach(parent), childId)
}

fun MutableEntityStorage.updateOneToOneParentOfChild(connectionId: ConnectionId, child: WorkspaceEntity, parent: WorkspaceEntity?) =
  updateOneToManyParentOfChild(connectionId, child, parent)

private fun entityClassOf(entity: WorkspaceEntity): Class<*> = when (entity) {
  is ModifiableWorkspaceEntityBase<*, *> -> entity.getEntityClass()
  is WorkspaceEntityBase -> (entity.snapshot as AbstractEntityStorage).dataOf(entity.id).getEntityInterface()
  else -> error("Unknown entity $entity")
}

private fun classOf(property: KProperty<*>): Class<*> = ((property.returnType.classifier as KClass<*>)).java

/**
 * An extension property of an entity that reads a link declared on the other entity type: the parent
 * of this entity when the property's type is a parent type of it, else its child.
 */
class WorkspaceEntityExtensionDelegate<T> {
  @Suppress("UNCHECKED_CAST")
  operator fun getValue(thisRef: WorkspaceEntity, property: KProperty<*>): T {
    val entity = thisRef as WorkspaceEntityBase
    val storage = entity.snapshot as AbstractEntityStorage
    val mine = entityClassOf(thisRef)
    val other = classOf(property)
    val asChild = other to mine
    storage.parentIdOf(asChild, entity.id)?.let { return storage.entityOf(it) as T }
    val childIds = storage.childIdsOf(mine to other, entity.id)
    if (List::class.java.isAssignableFrom(other)) return childIds.map { storage.entityOf(it) } as T
    return childIds.firstOrNull()?.let { storage.entityOf(it) } as T
  }
}

/** The builder side of [WorkspaceEntityExtensionDelegate]: reads and sets the link to an entity of [entityClass]. */
class WorkspaceEntityExtensionDelegateMutable<T>(private val entityClass: Class<out WorkspaceEntity>) {
  @Suppress("UNCHECKED_CAST")
  operator fun getValue(thisRef: WorkspaceEntity.Builder<*>, property: KProperty<*>): T {
    val builder = thisRef as ModifiableWorkspaceEntityBase<*, *>
    val storage = builder.diff as? MutableEntityStorageImpl
    val mine = builder.getEntityClass()
    if (storage == null) {
      return builder.entityLinks.entries.firstOrNull { it.key.connectionId.parentClass == entityClass || it.key.connectionId.childClass == entityClass }?.value as T
    }
    val parentId = storage.parentIdOf(entityClass to mine, builder.id)
    if (parentId != null) return storage.dataOf(parentId).wrapAsModifiable(storage) as T
    return storage.childIdsOf(mine to entityClass, builder.id).firstOrNull()?.let { storage.dataOf(it).wrapAsModifiable(storage) } as T
  }

  /** Links [value] as the parent of this builder's entity (a parent type given by [entityClass]). */
  operator fun setValue(thisRef: WorkspaceEntity.Builder<*>, property: KProperty<*>, value: T) {
    val builder = thisRef as ModifiableWorkspaceEntityBase<*, *>
    @Suppress("UNCHECKED_CAST")
    val connectionId = ConnectionId.find(entityClass, builder.getEntityClass())
      ?: ConnectionId.create(entityClass, builder.getEntityClass() as Class<WorkspaceEntity>, ConnectionId.ConnectionType.ONE_TO_ONE, true)
    val storage = builder.diff as? MutableEntityStorageImpl
    if (storage == null) {
      builder.entityLinks[EntityLink(false, connectionId)] = value
      return
    }
    if (value == null) storage.unlinkChild(connectionId.key(), builder.id)
    else storage.link(connectionId, storage.attach(value as WorkspaceEntity), builder.id)
  }
}
