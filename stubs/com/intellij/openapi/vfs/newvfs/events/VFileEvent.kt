// Stand-in for the host platform's file events: a change of a file, and the change of one of its properties.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent(val requestor: Any?, /** Made by a refresh that found changes on disk, not by a change made through a virtual file. */ val isFromRefresh: Boolean = false) {
  abstract val file: VirtualFile?
  abstract val path: String
}

class VFilePropertyChangeEvent(requestor: Any?, override val file: VirtualFile, val propertyName: String, val oldValue: Any?, val newValue: Any?) :
  VFileEvent(requestor) {
  override val path: String get() = file.path

  /** A rename: the name property changed (old and new values are the names). */
  val isRename: Boolean get() = propertyName == VirtualFile.PROP_NAME

  /** The path before the change; for a rename, the old name under the same parent. */
  val oldPath: String get() = if (isRename) (file.parent?.path?.let { "$it/" } ?: "") + oldValue else path

  override fun toString(): String = "VfsEvent[property($propertyName) changed for '$file': oldValue = '$oldValue', newValue = '$newValue']"
}
