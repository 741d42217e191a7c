/*
 * Connects the backend's documentation comment markup to editors in two steps. The model support
 * is created per document. It attaches an aggregator to the markup listener manager for the
 * handler's lifetime. It also returns a handler that tags inline-doc folding highlighters with an
 * InlineDocInfo holding the folding's placeholder. The aggregator then gives each editor that can
 * handle complex markup a flowing adapter, bound to the listener's lifetime.
 */
package com.jetbrains.rider.editors.inlineDoc

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.FoldingHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerAggregator
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerManager
import com.jetbrains.rider.daemon.util.canHandleComplexMarkup

/** Gives each editor of the document an adapter that renders the backend's documentation comments. */
class RiderInlineDocListenerAggregator(project: Project?, document: Document) : MarkupListenerAggregator(project, document) {
  /**
   * Editors that fail this check get no adapter, so they render no inline docs.
   */
  override fun canHandleEditor(editor: EditorImpl): Boolean = editor.canHandleComplexMarkup()

  override fun createListener(lifetime: Lifetime, editor: EditorImpl): FrontendMarkupAdapterListener =
    RiderInlineDocModelAdapter.makeFlowing(lifetime, editor)
}

/** Marks the backend's documentation comment foldings with their [InlineDocInfo] and attaches the aggregator. */
class RiderInlineDocModelSupport : IProtocolHighlighterModelSupport {
  /**
   * No handler is made per editor: all work goes through the document overload below, and
   * per-editor adapters come only from the aggregator.
   */
  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, editor: Editor): IProtocolHighlighterModelHandler? = null

  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, document: Document): IProtocolHighlighterModelHandler {
    // The aggregator lives only as long as this handler's lifetime.
    MarkupListenerManager.getInstance().attachAggregator(lifetime, RiderInlineDocListenerAggregator(project, document))
    return object : IProtocolHighlighterModelHandler {
      // Any other model is rejected here, so initialize only ever receives a
      // FoldingHighlighterModel and its cast cannot fail.
      override fun accept(model: HighlighterModel): Boolean = model is FoldingHighlighterModel && model.isInlineDoc

      // The folding's placeholder becomes the text to render; a new info starts not dirty.
      override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) =
        highlighter.putUserData(INLINE_DOC_INFO, InlineDocInfo((model as FoldingHighlighterModel).placeholder))
    }
  }
}
