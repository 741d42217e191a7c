/*
 * Application-level service contract, called on the EDT, for applying a precomputed
 * virtual-formatting strategy to an editor and for removing all of it again.
 */
package com.jetbrains.rider.editors.virtualFormat

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.util.concurrency.annotations.RequiresEdt

interface RiderVirtualFormattingService {
  @RequiresEdt
  fun applyVirtualFormattingToEditor(editor: EditorImpl, strategy: VirtualFormattingApplicationStrategy)

  @RequiresEdt
  fun dropAllVirtualFormatting(editor: Editor)

  companion object {
    @JvmStatic
    fun getInstance(): RiderVirtualFormattingService = service()
  }
}
