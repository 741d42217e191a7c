// Stand-in for the host platform's BulkFileListener: told of the file events of one refresh at once; subscribed on the application's bus.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic

interface BulkFileListener {
  fun before(events: List<VFileEvent>) {}
  fun after(events: List<VFileEvent>) {}

  companion object {
    @JvmField
    val VFS_CHANGES: Topic<BulkFileListener> = Topic(BulkFileListener::class.java)
  }
}
