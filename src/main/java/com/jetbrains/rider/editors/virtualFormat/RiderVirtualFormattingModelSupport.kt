/*
 * Wires the backend's virtual formatting highlighters into the front end. For each document markup
 * model, createHandler attaches an Aggregator and returns a Handler. The Aggregator makes a
 * flowing formatter adapter for each editor that passes canHandleComplexMarkup. The Handler stores
 * each virtual formatting model's end, relative spaces and alignment offset as a
 * VirtualFormattingInfo on its highlighter. The helpers below read that info back to tell which
 * highlighters are virtual formatting and how to show them.
 */
package com.jetbrains.rider.editors.virtualFormat

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelSupport
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerAggregator
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerManager
import com.jetbrains.rider.daemon.util.canHandleComplexMarkup
import com.jetbrains.rider.model.VirtualFormattingHighlighterModel

internal val LOG = logger<RiderVirtualFormatterModelAdapter>()

/**
 * The key is private to this file, and only Handler writes it, so the info is present only on
 * highlighters that Handler initialized.
 */
private val VIRTUAL_FORMATTING_INFO: Key<VirtualFormattingInfo> = Key.create("rider.virtual.formatting.info")

/**
 * True exactly when getVirtualFormattingInfo would return non-null.
 */
fun isBackendVirtualFormattingElement(highlighter: RangeHighlighter): Boolean = highlighter.getUserData(VIRTUAL_FORMATTING_INFO) != null

fun RangeHighlighter.getVirtualFormattingInfo(): VirtualFormattingInfo? = getUserData(VIRTUAL_FORMATTING_INFO)

/** Whether virtual formatting is shown in [editor]; null for an editor of no project. */
fun isRiderVirtualFormattingEnabled(editor: Editor): Boolean? =
  if (editor.project == null) null else Registry.`is`("rider.editor.virtual.formatting", true)

/** Puts the backend's virtual formatting on its highlighters and keeps each editor of the document formatted so. */
class RiderVirtualFormattingModelSupport : IProtocolHighlighterModelSupport {
  // Editor-level markup gets no handler, because virtual formatting is handled per document and
  // editors are reached through the aggregator.
  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, editor: Editor): IProtocolHighlighterModelHandler? = null

  override fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, document: Document): IProtocolHighlighterModelHandler {
    // The aggregator is attached for this handler's lifetime and gets the project and document it
    // creates listeners for.
    MarkupListenerManager.getInstance().attachAggregator(lifetime, Aggregator(project, document))
    return Handler()
  }

  private class Handler : IProtocolHighlighterModelHandler {
    override fun accept(model: HighlighterModel): Boolean = model is VirtualFormattingHighlighterModel

    override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
      // This smart cast relies on initialize being called only for models that accept took.
      model as VirtualFormattingHighlighterModel
      // For example, a model with end 40, relativeSpaces 2 and no alignment offset gives
      // VirtualFormattingInfo(40, 2, null).
      highlighter.putUserData(VIRTUAL_FORMATTING_INFO, VirtualFormattingInfo(model.end, model.relativeSpaces, model.alignmentBaseOffset))
    }
  }

  private class Aggregator(project: Project?, document: Document) : MarkupListenerAggregator(project, document) {
    /**
     * Editors that cannot show complex markup get no formatter adapter.
     */
    override fun canHandleEditor(editor: EditorImpl): Boolean = editor.canHandleComplexMarkup()

    /**
     * Each accepted editor gets an adapter bound to the given lifetime.
     */
    override fun createListener(lifetime: Lifetime, editor: EditorImpl): FrontendMarkupAdapterListener =
      RiderVirtualFormatterModelAdapter.makeFlowing(lifetime, editor)
  }
}
