// Stand-in for the host platform's adapter that tells a VirtualFileListener of the bulk events it cares about.
package com.intellij.openapi.vfs.impl

import com.intellij.openapi.vfs.VirtualFileListener
import com.intellij.openapi.vfs.VirtualFilePropertyEvent
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent

open class BulkVirtualFileListenerAdapter(private val adapted: VirtualFileListener) : BulkFileListener {
  /**
   * Content changes reach contentsChanged without modification stamps here, unlike the platform
   * adapter, which passes on the event's old and new stamps.
   */
  override fun after(events: List<VFileEvent>) {
    for (event in events) {
      when (event) {
        is VFilePropertyChangeEvent ->
          adapted.propertyChanged(VirtualFilePropertyEvent(event.requestor, event.file, event.propertyName, event.oldValue, event.newValue))
        is com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent ->
          adapted.contentsChanged(com.intellij.openapi.vfs.VirtualFileEvent(event.requestor, event.file, event.file.parent))
        is com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent ->
          event.file?.let { adapted.fileCreated(com.intellij.openapi.vfs.VirtualFileEvent(event.requestor, it, event.parent)) }
        is com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent ->
          event.findCreatedFile()?.let { adapted.fileCopied(com.intellij.openapi.vfs.VirtualFileCopyEvent(event.requestor, event.file, it)) }
        is com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent ->
          adapted.fileDeleted(com.intellij.openapi.vfs.VirtualFileEvent(event.requestor, event.file, event.file.parent))
        is com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent ->
          adapted.fileMoved(com.intellij.openapi.vfs.VirtualFileMoveEvent(event.requestor, event.file, event.oldParent, event.newParent))
      }
    }
  }

  override fun before(events: List<VFileEvent>) {
    for (event in events) {
      when (event) {
        is com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent ->
          adapted.beforeFileDeletion(com.intellij.openapi.vfs.VirtualFileEvent(event.requestor, event.file, event.file.parent))
        is com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent ->
          adapted.beforeFileMovement(com.intellij.openapi.vfs.VirtualFileMoveEvent(event.requestor, event.file, event.oldParent, event.newParent))
        is VFilePropertyChangeEvent ->
          adapted.beforePropertyChange(VirtualFilePropertyEvent(event.requestor, event.file, event.propertyName, event.oldValue, event.newValue))
        is com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent ->
          adapted.beforeContentsChange(com.intellij.openapi.vfs.VirtualFileEvent(event.requestor, event.file, event.file.parent))
      }
    }
  }

}
