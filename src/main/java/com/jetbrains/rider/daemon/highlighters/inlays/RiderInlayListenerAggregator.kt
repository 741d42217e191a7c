/*
 * Attaches inlay-hint support to the editors of one document. canHandleEditor decides which
 * editors qualify: only multi-line editors in a project whose document maps to a valid file.
 * createListener builds, for each accepted editor, a FrontendInlayModelAdapter bound to a lifetime
 * and the client session. Its tooltips come from the shared RdMarkupModel.
 */
package com.jetbrains.rider.daemon.highlighters.inlays

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.util.SlowOperations
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerAggregator
import com.jetbrains.rdclient.daemon.highlighters.inlays.FrontendInlayModelAdapter
import com.jetbrains.rdclient.daemon.highlighters.inlays.hintInlayHighlighterTooltipProvider
import com.jetbrains.rdclient.daemon.highlighters.tooltips.FrontendTooltipProvider
import com.jetbrains.rdclient.daemon.util.presentableName

/**
 * The session is kept only to hand to each adapter, while markupModel is the source of every
 * tooltip provider.
 */
class RiderInlayListenerAggregator(project: Project?,
                                   document: Document,
                                   private val session: ClientAppSession,
                                   val markupModel: RdMarkupModel) : MarkupListenerAggregator(project, document) {

  override fun canHandleEditor(editor: EditorImpl): Boolean {
    // Complex markup is ignored for inplace (one-line) editors
    if (editor.isOneLineMode) return false

    // Without a project no editor is handled, even when its file is valid.
    if (project == null) return false
    // Only editors of a valid file are handled
    return SlowOperations.knownIssue("RIDER-119892").use{FileDocumentManager.getInstance().getFile(document)}?.isValid == true
  }

  /**
   * The tooltip provider and the adapter are tied to the same lifetime. Tooltips come from the
   * markup model's hint inlay provider and are labelled with the document's presentable name.
   */
  override fun createListener(lifetime: Lifetime, editor: EditorImpl): FrontendInlayModelAdapter {
    val tooltipProvider = FrontendTooltipProvider.create(
        lifetime,
        markupModel,
        document.presentableName(),
        markupModel.hintInlayHighlighterTooltipProvider
    )
    return FrontendInlayModelAdapter(lifetime, editor, session, tooltipProvider)
  }

}
