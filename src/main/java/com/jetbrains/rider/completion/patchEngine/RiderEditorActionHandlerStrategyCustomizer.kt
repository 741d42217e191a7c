/*
 * Maps the per-element action call policy onto the strategy kind used when an editor action runs.
 * It resolves the project and PSI file of the editor, picks a PSI element at or around the caret,
 * and asks ActionCallPolicy for that element and action id. Only FrontendOnly stays frontend-only;
 * every other policy result becomes FrontendFirst.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.platform.util.getProject
import com.jetbrains.rdclient.actions.ActionCallPolicy
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.editorActions.cwm.FrontendEditorActionHandlerStrategyCustomizer

class RiderEditorActionHandlerStrategyCustomizer : FrontendEditorActionHandlerStrategyCustomizer {
  override fun getCustomStrategy(
    actionId: String,
    editor: Editor,
    caret: Caret?,
    dataContext: DataContext,
    fileType: FileType?
  ): ActionCallStrategyKind? {
    // A missing project, file or element returns null, which means no custom strategy is given for
    // this action.
    val project = dataContext.getProject() ?: return null
    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null

    // An explicitly passed caret takes precedence over the editor's primary caret offset.
    val element = findElement(dataContext, file, caret?.offset ?: editor.caretModel.offset) ?: return null
    val strategy = ActionCallPolicy.getInstance().getCallStrategy(element, actionId)

    return when(strategy) {
      ActionCallStrategy.FrontendOnly -> ActionCallStrategyKind.FrontendOnly
      // BackendOnly is not passed through as a backend kind; like BackendFirst and the speculative
      // case it yields FrontendFirst.
      ActionCallStrategy.BackendOnly -> ActionCallStrategyKind.FrontendFirst
      ActionCallStrategy.BackendFirst -> ActionCallStrategyKind.FrontendFirst
      ActionCallStrategy.FrontendFirst -> ActionCallStrategyKind.FrontendFirst
      ActionCallStrategy.FrontendSpeculativeWithBackendCheck -> ActionCallStrategyKind.FrontendFirst
    }
  }

  /**
   * Falls back in order: the leaf at the caret offset, then the PSI file from the data context,
   * then the data context's PSI element; findElementAt gives null, for example, when the caret
   * sits at the end of the document.
   */
  private fun findElement(dataContext: DataContext, file: PsiFile, caretOffset: Int) : PsiElement? =
    file.findElementAt(caretOffset)
    ?: CommonDataKeys.PSI_FILE.getData(dataContext) as PsiFile?
    ?: CommonDataKeys.PSI_ELEMENT.getData(dataContext)
}
