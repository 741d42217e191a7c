// Stand-in for the host platform's workspace storage instrumentation used by generated entity code.
package com.intellij.platform.workspace.storage.instrumentation

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity

interface EntityStorageInstrumentation : EntityStorage {
  fun <T : WorkspaceEntity> initializeEntity(entityId: Long, newInstance: () -> T): T
  fun getOneChild(connectionId: ConnectionId, parent: WorkspaceEntity): WorkspaceEntity?
  fun getManyChildren(connectionId: ConnectionId, parent: WorkspaceEntity): Sequence<WorkspaceEntity>
  fun getParent(connectionId: ConnectionId, child: WorkspaceEntity): WorkspaceEntity?
}

interface MutableEntityStorageInstrumentation : MutableEntityStorage, EntityStorageInstrumentation {
  fun getOneChildBuilder(connectionId: ConnectionId, parent: WorkspaceEntity.Builder<*>): WorkspaceEntity.Builder<*>?
  fun getManyChildrenBuilders(connectionId: ConnectionId, parent: WorkspaceEntity.Builder<*>): Sequence<WorkspaceEntity.Builder<*>>
  fun getParentBuilder(connectionId: ConnectionId, child: WorkspaceEntity.Builder<*>): WorkspaceEntity.Builder<*>?
}
