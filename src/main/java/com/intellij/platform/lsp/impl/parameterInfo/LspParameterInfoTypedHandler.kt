/*
 * Opens the Parameter Info popup automatically when the typed character is a signature-help
 * trigger for a language server that has the file open. Only servers whose customizer is
 * LspSignatureHelpSupport and that report trigger characters are considered. The popup is
 * requested at most once per keystroke, and Result.CONTINUE is returned in every case, so other
 * typed handlers still run.
 */
package com.intellij.platform.lsp.impl.parameterInfo

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.platform.lsp.api.customization.LspSignatureHelpSupport
import com.intellij.platform.lsp.impl.LspServerImpl
import com.intellij.platform.lsp.impl.LspServerManagerImpl
import com.intellij.psi.PsiFile

/**
 * LSP-based "Parameter Info" offers to display hints while typing parameters in function calls.
 * To achieve this behavior, the server may provide triggerCharacters which initiate an auto-popup with Parameter Info.
 */
class LspParameterInfoTypedHandler : TypedHandlerDelegate(), DumbAware {
  override fun checkAutoPopup(charTyped: Char, project: Project, editor: Editor, file: PsiFile): Result {
    if (project.isDefault) return Result.CONTINUE

    val fileUsedInServer = file.virtualFile?.let { (it as? VirtualFileWindow)?.delegate ?: it } ?: return Result.CONTINUE
    for (server: LspServerImpl in LspServerManagerImpl.getInstanceImpl(project).getServersWithThisFileOpen(fileUsedInServer)) {
      val customizer = server.descriptor.lspCustomization.signatureHelpCustomizer as? LspSignatureHelpSupport ?: continue
      val triggers = server.getSignatureHelpTriggerCharacters(file.virtualFile) ?: continue
      // Triggers are strings, so the character is converted before comparison, and the customizer
      // can still veto a character that the server lists.
      if (triggers.contains(charTyped.toString()) && customizer.isTriggerCharacterRespected(charTyped)) {
        AutoPopupController.getInstance(project).autoPopupParameterInfo(editor, null)
        // Stopping here avoids requesting the popup again when several servers list the same
        // character.
        break
      }
    }
    return Result.CONTINUE
  }
}
