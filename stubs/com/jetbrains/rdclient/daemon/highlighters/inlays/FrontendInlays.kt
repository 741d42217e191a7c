// Stand-in for the front-end client layer's inlays of the backend's markup: each inlay-hint highlighter becomes an inline
// element of the editor, drawn by a hint renderer of its text.
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.ide.model.HintInlayHighlighterModel
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapter
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider
import java.util.WeakHashMap

/** Draws an inlay hint: its text; a click on it goes to the registered interaction controller. */
class FrontendHintRenderer(val text: String, val highlighterId: Long = 0) : EditorCustomElementRenderer {
  /** The user clicked the hint in [editor]: the right button opens its menu, the left one runs its quick action. */
  fun mouseClicked(editor: com.intellij.openapi.editor.ex.EditorEx, rightButton: Boolean) = InlayHintInteractionController.getInstance().let {
    if (rightButton) it.showPopupMenu(editor, highlighterId) else it.executeQuickAction(editor, highlighterId)
  }

  override fun toString() = text
}

private val tooltipProviders = WeakHashMap<RdMarkupModel, RdCall<Long, String?>>()

/** The backend's tooltips of the inlay hints of a markup, by highlighter id. */
val RdMarkupModel.hintInlayHighlighterTooltipProvider: RdCall<Long, String?>
  get() = synchronized(tooltipProviders) {
    tooltipProviders.getOrPut(this) { RdCall(FrameworkMarshallers.Long, FrameworkMarshallers.String.nullable()).also { bindableChildren.add("hintInlayHighlighterTooltipProvider" to it) } }
  }

/** An editor's listener of inlay-hint highlighters: keeps an inline element for each while [lifetime] lasts. */
open class FrontendInlayModelAdapter(
  lifetime: Lifetime,
  val editor: EditorImpl,
  val session: ClientAppSession,
  val tooltipProvider: FrontendTooltipProvider
) : FrontendMarkupAdapterListener {
  private val inlays = LinkedHashMap<RangeHighlighterEx, Inlay<FrontendHintRenderer>>()

  init {
    lifetime.onTermination { inlays.values.toList().forEach { it.dispose() }; inlays.clear() }
  }

  override fun afterAdded(highlighter: RangeHighlighterEx) {
    val model = highlighter.getUserData(FrontendMarkupAdapter.HIGHLIGHTER_MODEL) as? HintInlayHighlighterModel ?: return
    val inlay = editor.inlayModel.addInlineElement(highlighter.startOffset, model.relatesToPrecedingText, FrontendHintRenderer(model.text, model.id)) ?: return
    inlays[highlighter] = inlay
  }

  override fun beforeRemoved(highlighter: RangeHighlighterEx) {
    inlays.remove(highlighter)?.dispose()
  }
}
