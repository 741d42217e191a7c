// Stand-in for the host platform's internal side of the workspace model: versioned storage and snapshot replacement.
package com.intellij.platform.backend.workspace.impl

import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.storage.ImmutableEntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage

/** The current snapshot and how many times it was replaced. */
interface VersionedEntityStorage {
  val current: ImmutableEntityStorage
  val version: Long
}

/** A builder over the snapshot of [version]; [storageReplacement] is what it has become. */
class BuilderSnapshot(val version: Long, storage: ImmutableEntityStorage) {
  val builder: MutableEntityStorage = MutableEntityStorage.from(storage)
  val storageReplacement: StorageReplacement get() = StorageReplacement(version, builder.toSnapshot())
}

class StorageReplacement(val version: Long, val snapshot: ImmutableEntityStorage)

interface WorkspaceModelInternal : WorkspaceModel {
  val entityStorage: VersionedEntityStorage
  fun getBuilderSnapshot(): BuilderSnapshot
  /** Makes the replacement current unless the model changed since its snapshot was taken. */
  fun replaceWorkspaceModel(description: String, replacement: StorageReplacement): Boolean
  fun updateProjectModelSilent(description: String, updater: (MutableEntityStorage) -> Unit)
}
