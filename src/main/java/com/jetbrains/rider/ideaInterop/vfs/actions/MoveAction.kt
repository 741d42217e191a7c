package com.jetbrains.rider.ideaInterop.vfs.actions

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile

/** Moves (and renames) a file or folder for the backend. */
class MoveAction(logger: Logger) : FromToAction(logger) {
  /** A child found under another spelling of the name (a file system that ignores case) is the file being renamed, not a conflict. */
  override fun skipExisting(existingFile: VirtualFile, destinationParent: VirtualFile, name: String): Boolean = existingFile.name != name

  override fun perform(fromVirtualFile: VirtualFile, destinationParent: VirtualFile, name: String) {
    if (fromVirtualFile.parent != destinationParent) fromVirtualFile.move(this, destinationParent)
    if (fromVirtualFile.name != name) fromVirtualFile.rename(this, name)
  }
}
