// Stand-in for the host platform's clipboard managers: the client's one (a service) and the local one that keeps
// the clipboard in memory, the last contents first (the stand-in is headless and leaves the system clipboard alone).
package com.intellij.ide

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.Transferable

abstract class ClientCopyPasteManager : CopyPasteManager() {
  companion object {
    @JvmStatic
    fun getCurrentInstance(): ClientCopyPasteManager =
      ApplicationManager.getApplication().getService(ClientCopyPasteManager::class.java) ?: error("No clipboard manager is registered")
  }
}

open class LocalCopyPasteManager : ClientCopyPasteManager() {
  private val history = ArrayDeque<Transferable>()

  override fun setContents(content: Transferable) {
    synchronized(history) {
      history.addFirst(content)
      while (history.size > 20) history.removeLast()
    }
  }

  override val contents: Transferable? get() = synchronized(history) { history.firstOrNull() }

  /** The clipboard history, the latest first. */
  val allContents: List<Transferable> get() = synchronized(history) { history.toList() }
}
