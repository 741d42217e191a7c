package com.jetbrains.rider.ideaInterop.vfs.actions

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile

/** Copies a file or folder for the backend; an existing destination is a conflict. */
class CopyAction(logger: Logger) : FromToAction(logger) {
  override fun skipExisting(existingFile: VirtualFile, destinationParent: VirtualFile, name: String): Boolean = false

  override fun perform(fromVirtualFile: VirtualFile, destinationParent: VirtualFile, name: String) {
    fromVirtualFile.copy(this, destinationParent, name)
  }
}
