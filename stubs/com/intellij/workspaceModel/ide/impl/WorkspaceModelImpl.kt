// Stand-in for the host platform's workspace model service of a project: keeps the entity snapshot and publishes its changes.
package com.intellij.workspaceModel.ide.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.WorkspaceModelTopics
import com.intellij.platform.backend.workspace.impl.BuilderSnapshot
import com.intellij.platform.backend.workspace.impl.StorageReplacement
import com.intellij.platform.backend.workspace.impl.VersionedEntityStorage
import com.intellij.platform.backend.workspace.impl.WorkspaceModelInternal
import com.intellij.platform.workspace.storage.ImmutableEntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.impl.VersionedStorageChangeInternal
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManagerImpl

class WorkspaceModelImpl(private val project: Project) : WorkspaceModelInternal {
  private val urlManager = VirtualFileUrlManagerImpl()

  class Versioned(@Volatile override var current: ImmutableEntityStorage, @Volatile override var version: Long) : VersionedEntityStorage

  override val entityStorage: Versioned = Versioned(ImmutableEntityStorage.empty(), 0)

  override val currentSnapshot: ImmutableEntityStorage get() = entityStorage.current

  override val virtualFileUrlManager: VirtualFileUrlManager get() = urlManager

  override fun updateProjectModel(description: String, updater: (MutableEntityStorage) -> Unit) = update(description, true, updater)

  override fun updateProjectModelSilent(description: String, updater: (MutableEntityStorage) -> Unit) = update(description, false, updater)

  /**
   * Takes only this object's lock and checks for no write action, while the platform's
   * updateProjectModel must be called inside a write action.
   */
  @Synchronized
  private fun update(description: String, notify: Boolean, updater: (MutableEntityStorage) -> Unit) {
    val builder = MutableEntityStorage.from(entityStorage.current)
    updater(builder)
    if (!builder.hasChanges()) return
    apply(description, builder.toSnapshot(), notify)
  }

  override fun getBuilderSnapshot(): BuilderSnapshot = synchronized(this) { BuilderSnapshot(entityStorage.version, entityStorage.current) }

  @Synchronized
  override fun replaceWorkspaceModel(description: String, replacement: StorageReplacement): Boolean {
    if (replacement.version != entityStorage.version) return false
    apply(description, replacement.snapshot, true)
    return true
  }

  private fun apply(description: String, after: ImmutableEntityStorage, notify: Boolean) {
    val before = entityStorage.current
    val change = VersionedStorageChangeInternal(before, after)
    val publisher = project.messageBus.syncPublisher(WorkspaceModelTopics.CHANGED)
    if (notify) publisher.beforeChanged(change)
    entityStorage.current = after
    entityStorage.version++
    LOG.debug("Workspace model updated: $description (version ${entityStorage.version})")
    if (notify) publisher.changed(change)
  }

  companion object {
    private val LOG = Logger.getInstance(WorkspaceModelImpl::class.java)
  }
}
