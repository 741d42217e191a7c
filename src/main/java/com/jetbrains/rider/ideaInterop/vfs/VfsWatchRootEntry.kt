package com.jetbrains.rider.ideaInterop.vfs

import com.jetbrains.rider.ideaInterop.vfs.structure.FilePathTree

/** How the backend asked a folder to be watched: not at all, its own children only, or everything below it. */
enum class VfsWatchRootType {
  None,
  Flat,
  Recursive
}

/** A folder of the watch tree; it is empty (and may go) while it is not watched. */
class VfsWatchRootEntry(id: Int, parentId: Int) : FilePathTree.Entry(id, parentId) {
  var type: VfsWatchRootType = VfsWatchRootType.None

  override fun isEmpty(): Boolean = type == VfsWatchRootType.None
}
