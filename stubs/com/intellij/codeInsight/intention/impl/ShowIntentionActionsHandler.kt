// Stand-in for the host platform's ShowIntentionActionsHandler: Alt+Enter's platform menu. This host registers no
// platform intentions, so the menu is always empty and says so.
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.CodeInsightActionHandler
import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

open class ShowIntentionActionsHandler : CodeInsightActionHandler {
  override fun invoke(project: Project, editor: Editor, psiFile: PsiFile) {
    showIntentionHint(project, editor, psiFile, true)
  }

  /** Shows the platform's menu of intentions at the caret; with none, a hint says so when [showFeedbackOnEmptyMenu]. */
  open fun showIntentionHint(project: Project, editor: Editor, file: PsiFile, showFeedbackOnEmptyMenu: Boolean) {
    if (showFeedbackOnEmptyMenu) HintManager.getInstance().showInformationHint(editor, "No suggestions")
  }
}
