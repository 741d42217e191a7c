// Stand-in for the host platform's file events of a refresh: created, deleted, content changed, copied, moved.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

class VFileCreateEvent(requestor: Any?, val parent: VirtualFile, val childName: String, val isDirectory: Boolean, isFromRefresh: Boolean = false) : VFileEvent(requestor, isFromRefresh) {
  override val file: VirtualFile? get() = parent.findChild(childName)
  override val path: String get() = parent.path + "/" + childName
  override fun toString(): String = "VfsEvent[create ${if (isDirectory) "dir" else "file"}: $path]"
}

class VFileDeleteEvent(requestor: Any?, override val file: VirtualFile, isFromRefresh: Boolean = false) : VFileEvent(requestor, isFromRefresh) {
  override val path: String = file.path
  override fun toString(): String = "VfsEvent[deleted: $path]"
}

class VFileContentChangeEvent(requestor: Any?, override val file: VirtualFile, isFromRefresh: Boolean = false) : VFileEvent(requestor, isFromRefresh) {
  override val path: String get() = file.path
  override fun toString(): String = "VfsEvent[update: $path]"
}

class VFileCopyEvent(requestor: Any?, override val file: VirtualFile, val newParent: VirtualFile, val newChildName: String) : VFileEvent(requestor) {
  override val path: String get() = file.path
  fun findCreatedFile(): VirtualFile? = newParent.findChild(newChildName)
  override fun toString(): String = "VfsEvent[copy $path to ${newParent.path}/$newChildName]"
}

class VFileMoveEvent(requestor: Any?, override val file: VirtualFile, val oldParent: VirtualFile, val newParent: VirtualFile) : VFileEvent(requestor) {
  val oldPath: String = oldParent.path + "/" + file.name
  val newPath: String get() = newParent.path + "/" + file.name
  override val path: String get() = oldPath
  override fun toString(): String = "VfsEvent[move ${file.name} from ${oldParent.path} to ${newParent.path}]"
}
