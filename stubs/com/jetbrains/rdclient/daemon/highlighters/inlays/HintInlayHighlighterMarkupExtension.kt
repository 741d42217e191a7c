// Stand-in for the front-end client layer's inlay-hint markup extension: the interaction model of the backend's inlay
// hints of an editor, kept in the editor's user data by the markup that brings the hints.
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.HintInlayHighlighterInteractionModel

object HintInlayHighlighterMarkupExtension {
  @JvmField
  val INTERACTION_MODEL_KEY: Key<HintInlayHighlighterInteractionModel> = Key.create("HintInlayHighlighterInteractionModel")

  /** The interaction model of the editor's inlay hints; null when the editor shows none from the backend. */
  @JvmStatic
  fun getInteractionModel(editor: Editor): HintInlayHighlighterInteractionModel? = editor.getUserData(INTERACTION_MODEL_KEY)
}
