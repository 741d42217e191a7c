// Stand-in for the host platform's NewVirtualFile: a file of a real (persistent) file system, with a path on disk.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.VirtualFile

abstract class NewVirtualFile : VirtualFile(), com.intellij.openapi.vfs.VirtualFileWithId {
  override val id: Int get() = com.intellij.openapi.vfs.VirtualFileWithId.idOf(path)
}
