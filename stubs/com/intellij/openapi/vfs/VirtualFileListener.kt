// Stand-in for the host platform's VirtualFileListener and its property event: told when a file's property (name, writable) changes.
package com.intellij.openapi.vfs

import java.util.EventListener
import java.util.EventObject

interface VirtualFileListener : EventListener {
  fun propertyChanged(event: VirtualFilePropertyEvent) {}
  fun contentsChanged(event: VirtualFileEvent) {}
  fun fileCreated(event: VirtualFileEvent) {}
  fun fileDeleted(event: VirtualFileEvent) {}
  fun fileMoved(event: VirtualFileMoveEvent) {}
  fun fileCopied(event: VirtualFileCopyEvent) = fileCreated(event)
  fun beforePropertyChange(event: VirtualFilePropertyEvent) {}
  fun beforeContentsChange(event: VirtualFileEvent) {}
  fun beforeFileDeletion(event: VirtualFileEvent) {}
  fun beforeFileMovement(event: VirtualFileMoveEvent) {}
}

open class VirtualFileEvent(requestor: Any?, val file: VirtualFile, val parent: VirtualFile?) : EventObject(requestor ?: file) {
  val fileName: String get() = file.name
  val requestor: Any? get() = source.takeIf { it !== file }
}

class VirtualFileCopyEvent(requestor: Any?, val original: VirtualFile, created: VirtualFile) : VirtualFileEvent(requestor, created, created.parent)

class VirtualFileMoveEvent(requestor: Any?, file: VirtualFile, val oldParent: VirtualFile, val newParent: VirtualFile) : VirtualFileEvent(requestor, file, newParent)

/**
 * Unlike the platform's, this event is not a VirtualFileEvent: it has no parent or fileName and
 * cannot be passed where one is expected.
 */
class VirtualFilePropertyEvent(val requestor: Any?, val file: VirtualFile, val propertyName: String, val oldValue: Any?, val newValue: Any?) :
  EventObject(requestor ?: file)
