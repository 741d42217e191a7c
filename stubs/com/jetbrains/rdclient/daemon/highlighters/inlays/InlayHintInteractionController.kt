// Stand-in for the front-end client layer's controller of clicks on the backend's inlay hints (an application service).
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ex.EditorEx

interface InlayHintInteractionController {
  /** Shows the popup menu of the hint of [highlighterId] in [editor]. */
  fun showPopupMenu(editor: EditorEx, highlighterId: Long)

  /** Runs the quick action of the hint of [highlighterId] in [editor]. */
  fun executeQuickAction(editor: EditorEx, highlighterId: Long)

  companion object {
    @JvmStatic
    fun getInstance(): InlayHintInteractionController =
      ApplicationManager.getApplication().getService(InlayHintInteractionController::class.java)
  }
}
