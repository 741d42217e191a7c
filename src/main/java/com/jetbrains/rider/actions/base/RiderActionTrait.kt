/*
 * Enables backend editor actions only with a single caret, when the inherited check passes; for
 * sandbox documents it asks isEnabledForSandboxDocuments, which returns false unless overridden.
 */
package com.jetbrains.rider.actions.base

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.jetbrains.rdclient.actions.base.FrontendEditorActionUpdateTrait
import com.jetbrains.rider.document.isSandbox

interface RiderActionTrait: FrontendEditorActionUpdateTrait {
  fun isEnabledForSandboxDocuments(editor: Editor, caret: Caret?, dataContext: DataContext): Boolean {
    return false
  }

  override fun backendIsEnabledForCaret(editor: Editor, caret: Caret?, dataContext: DataContext): Boolean {
    // With no caret given, the editor's caret model is used; two or more carets disable the
    // action.
    val caretModel = caret?.caretModel ?: editor.caretModel
    if (caretModel.allCarets.size > 1) {
      return false
    }

    return when {
      !super<FrontendEditorActionUpdateTrait>.backendIsEnabledForCaret(editor, caret, dataContext) -> false
      editor.document.isSandbox -> isEnabledForSandboxDocuments(editor, caret, dataContext)
      else -> true
    }
  }
}
