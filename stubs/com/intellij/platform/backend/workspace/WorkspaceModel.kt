// Stand-in for the host platform's project workspace model: the current entity snapshot, its updates and their change events.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.workspace.storage.ImmutableEntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.VersionedStorageChange
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.intellij.util.messages.Topic
import java.util.EventListener

interface WorkspaceModel {
  val currentSnapshot: ImmutableEntityStorage
  val virtualFileUrlManager: VirtualFileUrlManager

  /** Runs [updater] on a builder of the current snapshot, then makes the result current and tells the listeners. */
  fun updateProjectModel(description: String, updater: (MutableEntityStorage) -> Unit)
  suspend fun update(description: String, updater: (MutableEntityStorage) -> Unit) = updateProjectModel(description, updater)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): WorkspaceModel = project.getService(WorkspaceModel::class.java)
  }
}

interface WorkspaceModelChangeListener : EventListener {
  fun beforeChanged(event: VersionedStorageChange) {}
  fun changed(event: VersionedStorageChange) {}
}

@Service(Service.Level.PROJECT)
class WorkspaceModelTopics {
  /** This host loads no modules of its own, so they count as loaded from the start. */
  var modulesAreLoaded: Boolean = true

  companion object {
    @JvmField
    val CHANGED: Topic<WorkspaceModelChangeListener> = Topic(WorkspaceModelChangeListener::class.java, Topic.BroadcastDirection.NONE)

    @JvmStatic
    fun getInstance(project: Project): WorkspaceModelTopics = project.getService(WorkspaceModelTopics::class.java)
  }
}

/** The file at this url, when it exists. */
val VirtualFileUrl.virtualFile: VirtualFile?
  get() = VirtualFileManager.getInstance().findFileByUrl(url)

fun VirtualFile.toVirtualFileUrl(virtualFileManager: VirtualFileUrlManager): VirtualFileUrl = virtualFileManager.getOrCreateFromUrl(url)
