// Stand-in for the host platform's AsyncFileListener and VirtualFileManagerListener: told of file events before they are applied, and of refresh sessions.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import java.util.EventListener

interface AsyncFileListener {
  /** Looks at [events] before they are applied; the returned applier is told around their application (null: no interest). */
  fun prepareChange(events: List<VFileEvent>): ChangeApplier?

  interface ChangeApplier {
    fun beforeVfsChange() {}
    fun afterVfsChange() {}
  }
}

interface VirtualFileManagerListener : EventListener {
  fun beforeRefreshStart(asynchronous: Boolean) {}
  fun afterRefreshFinish(asynchronous: Boolean) {}
}
