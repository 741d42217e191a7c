// Stand-in for the host platform's adapter that tells a VirtualFileListener of the bulk events it cares about.
package com.intellij.openapi.vfs.impl

import com.intellij.openapi.vfs.VirtualFileListener
import com.intellij.openapi.vfs.VirtualFilePropertyEvent
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent

open class BulkVirtualFileListenerAdapter(private val adapted: VirtualFileListener) : BulkFileListener {
  override fun after(events: List<VFileEvent>) {
    for (event in events) {
      if (event is VFilePropertyChangeEvent)
        adapted.propertyChanged(VirtualFilePropertyEvent(event.requestor, event.file, event.propertyName, event.oldValue, event.newValue))
    }
  }
}
