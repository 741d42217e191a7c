package com.jetbrains.rider.daemon.highlighters.foldings

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerAggregator
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerAggregatorFactory
import com.jetbrains.rdclient.daemon.highlighters.foldings.FrontendCodeFoldingManager

/** Keeps the fold regions of each editor of a document in step with the backend's folding highlighters. */
class RiderFoldingListenerAggregator(project: Project?, document: Document) : MarkupListenerAggregator(project, document) {
  // one-line (inplace) editors show no folding
  override fun canHandleEditor(editor: EditorImpl): Boolean = !editor.isOneLineMode

  override fun createListener(lifetime: Lifetime, editor: EditorImpl): RiderEditorFoldingModelAdapter =
    RiderEditorFoldingModelAdapter(editor, FrontendCodeFoldingManager.getInstance().foldingExpandedCallbackFactory)

  /** Collapses or expands the regions of every editor anew, as the folding settings say now. */
  fun updateCollapsedStates() {
    listeners.filterIsInstance<RiderEditorFoldingModelAdapter>().forEach { it.updateCollapsedStates() }
  }

  /** Registered at com.intellij.rdclient.markupListenerAggregatorFactory. */
  class Factory : MarkupListenerAggregatorFactory {
    override fun create(project: Project?, document: Document, session: ClientAppSession, markupModel: RdMarkupModel) =
      RiderFoldingListenerAggregator(project, document)
  }
}
