/*
 * Supplies Rider's quick documentation targets, each backed by a lightweight quick-doc session
 * that the inherited runLightweightSession opens. For a completion lookup element, the provider
 * unwraps it to its protocol completion item. It reports that item to the completion host as the
 * current one, then blocks, cancellably, until a session is available and wraps it in a
 * RiderDocumentationTarget. Inline documentation tries the session path first once solution
 * startup reports a value, and otherwise falls back to the superclass.
 */
package com.jetbrains.rider.quickDoc

import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.model.LightweightQuickDocSession
import com.jetbrains.rdclient.completion.ProtocolLookupItemBase
import com.jetbrains.rdclient.quickDoc.FrontendDocumentationLightweightSessionData
import com.jetbrains.rdclient.quickDoc.FrontendDocumentationSessionWrapper
import com.jetbrains.rdclient.quickDoc.FrontendEditorDocumentationTargetProvider
import com.jetbrains.rider.completion.FrontendCompletionHost
import com.jetbrains.rider.completion.QuickDocLookupListener
import com.jetbrains.rider.projectView.solution

class RiderDocumentationTargetProvider(val project: Project) :
  FrontendEditorDocumentationTargetProvider(project) {
  override fun isBackendQuickDocEnabled(editor: Editor, offset: Int) =
    RiderQuickDocUtils.isBackendHoverDocEnabled(editor, offset)

  fun tryCreateDocumentationTarget(
    editor: Editor,
    file: PsiFile,
    lookupElement: LookupElement
  ): List<DocumentationTarget>? {
    // A null result means the element carries no protocol item, so this provider does not apply.
    // That differs from the empty list below, which means an item was found but no session came
    // back.
    val protoItem = lookupElement.findProtocolLookupItem()?.completionItem
      ?: return null

    // The host is told about the item before the session is requested, so the session is opened
    // after the current item has been changed.
    FrontendCompletionHost.getInstance(project).fireCurrentLookupItemChanged(protoItem, editor)
    // runBlockingCancellable holds the calling thread until the session call returns, but the wait
    // can still be cancelled through the progress machinery.
    val session = runBlockingCancellable {
      runLightweightSession(editor, 0)
    } ?: return emptyList()
    QuickDocLookupListener.LOG.debug("Request a quick doc for current completion item again: item=${protoItem.shortText}")

    return listOf(
      RiderDocumentationTarget(
        data = FrontendDocumentationSessionWrapper(
          data = FrontendDocumentationLightweightSessionData(
            project = project, session
          )
        ),
        project, file
      )
    )
  }

  /**
   * Builds the same wrapper chain as tryCreateDocumentationTarget: session, then lightweight
   * session data, then session wrapper, then RiderDocumentationTarget.
   */
  override fun buildDocumentationTarget(
    project: Project,
    session: LightweightQuickDocSession,
    file: PsiFile
  ): DocumentationTarget =
    RiderDocumentationTarget(
      data = FrontendDocumentationSessionWrapper(
        data = FrontendDocumentationLightweightSessionData(
          project = project, session
        )
      ),
      project, file
    )

  override fun documentationTargetsForInlineDoc(editor: Editor, file: PsiFile, offset: Int): List<DocumentationTarget> {
    // This is null when the editor has no project or solution, or while fullStartupFinished holds
    // no value. The check below only tests for a value, so any value passes, not just true.
    val startupFinished = editor.project?.solution?.solutionLifecycle?.fullStartupFinished?.valueOrNull
    if (startupFinished != null) {
      val docs = tryCreateDocumentationTarget(editor, file, offset, true)
      if (docs != null) {
        return listOf(docs)
      }
    }
    return super.documentationTargetsForInlineDoc(editor, file, offset)
  }

  /**
   * Unwraps recursively. For example, a PrioritizedLookupElement around another
   * PrioritizedLookupElement around a ProtocolLookupItemBase resolves after two delegate steps,
   * while any other element type yields null.
   */
  private fun LookupElement.findProtocolLookupItem(): ProtocolLookupItemBase? = when (this) {
    is ProtocolLookupItemBase -> this
    is PrioritizedLookupElement<*> -> delegate.findProtocolLookupItem()
    else -> null
  }
}
