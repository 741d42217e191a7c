// Stand-in for the host client's highlighter model handlers: what a kind of the backend's highlighter models needs on
// the highlighter that shows it (a handler accepts the models of its kind and puts their data on the highlighter), made
// per markup model by a registered support (extension point com.intellij.rdclient.protocolHighlighterModelSupport).
package com.jetbrains.rdclient.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime

interface IProtocolHighlighterModelHandler {
  fun accept(model: HighlighterModel): Boolean

  /** Puts what [highlighter] needs of [model] on it, once it is made. */
  fun initialize(model: HighlighterModel, highlighter: RangeHighlighter)

  /** Whether [highlighter] already shows [model], so it need not be made anew. */
  fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean =
    highlighter.startOffset == model.start && highlighter.endOffset == model.end

  /** [model] moved to [startOffset, endOffset). */
  fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel = model

  companion object {
    /** Handlers registered on their own, for every markup model (extension point com.intellij.rdclient.protocolHighlighterModelHandler). */
    @JvmField
    val EP_NAME = ExtensionPointName<IProtocolHighlighterModelHandler>("com.intellij.rdclient.protocolHighlighterModelHandler")
  }
}

interface IProtocolHighlighterModelSupport {
  /** The handler of [markupModel]'s highlighters in [editor]; null for none. */
  fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, editor: Editor): IProtocolHighlighterModelHandler?

  /** The handler of [markupModel]'s highlighters in [document]; null for none. */
  fun createHandler(lifetime: Lifetime, project: Project?, session: ClientAppSession, markupModel: RdMarkupModel, document: Document): IProtocolHighlighterModelHandler?

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<IProtocolHighlighterModelSupport>("com.intellij.rdclient.protocolHighlighterModelSupport")
  }
}
