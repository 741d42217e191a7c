// Stand-in for the host client's documentation of an editor's offset: when the backend serves it, a lightweight
// session asked of the backend for the editor's text control becomes a documentation target.
package com.jetbrains.rdclient.quickDoc

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.model.LightweightQuickDocSession
import com.jetbrains.rd.ide.model.QuickDocRequest
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.document.getTextControlId

abstract class FrontendEditorDocumentationTargetProvider(private val providerProject: Project) {
  /** Whether the backend documents [offset] of [editor]. */
  open fun isBackendQuickDocEnabled(editor: Editor, offset: Int): Boolean = true

  /** Asks the backend for the documentation at [offset] of the editor's text control; null without a text control or documentation. */
  suspend fun runLightweightSession(editor: Editor, offset: Int): LightweightQuickDocSession? {
    val textControl = editor.getTextControlId() ?: return null
    return providerProject.getFrontendProjectSession().protocolModel.quickDocHostModel.getLightweightQuickDoc.startSuspending(QuickDocRequest(textControl, offset))
  }

  abstract fun buildDocumentationTarget(project: Project, session: LightweightQuickDocSession, file: PsiFile): DocumentationTarget

  /** The target of the backend's documentation at [offset], null when the backend gives none. */
  fun tryCreateDocumentationTarget(editor: Editor, file: PsiFile, offset: Int, inline: Boolean): DocumentationTarget? {
    if (!isBackendQuickDocEnabled(editor, offset)) return null
    val session = runBlockingCancellable { runLightweightSession(editor, offset) } ?: return null
    return buildDocumentationTarget(providerProject, session, file)
  }

  /** The targets shown inline in the editor at [offset]; none of the platform's own. */
  open fun documentationTargetsForInlineDoc(editor: Editor, file: PsiFile, offset: Int): List<DocumentationTarget> = emptyList()
}
