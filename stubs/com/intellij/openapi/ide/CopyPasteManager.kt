// Stand-in for the host platform's CopyPasteManager: the clipboard of the current client.
package com.intellij.openapi.ide

import com.intellij.ide.ClientCopyPasteManager
import java.awt.datatransfer.Transferable

abstract class CopyPasteManager {
  abstract fun setContents(content: Transferable)
  abstract val contents: Transferable?

  companion object {
    @JvmStatic
    fun getInstance(): CopyPasteManager = ClientCopyPasteManager.getCurrentInstance()
  }
}
