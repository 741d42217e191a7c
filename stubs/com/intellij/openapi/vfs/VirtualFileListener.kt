// Stand-in for the host platform's VirtualFileListener and its property event: told when a file's property (name, writable) changes.
package com.intellij.openapi.vfs

import java.util.EventListener
import java.util.EventObject

interface VirtualFileListener : EventListener {
  fun propertyChanged(event: VirtualFilePropertyEvent) {}
}

class VirtualFilePropertyEvent(requestor: Any?, val file: VirtualFile, val propertyName: String, val oldValue: Any?, val newValue: Any?) :
  EventObject(requestor ?: file)
