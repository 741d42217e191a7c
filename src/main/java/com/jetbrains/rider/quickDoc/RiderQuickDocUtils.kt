package com.jetbrains.rider.quickDoc

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager

object RiderQuickDocUtils {
  /** Whether the backend documents the hovered [offset] of [editor]: its file's language registers backend quick doc. */
  fun isBackendHoverDocEnabled(editor: Editor, offset: Int): Boolean {
    val project = editor.project ?: return false
    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return false
    return RiderQuickDocSupport.isAvailable(file)
  }
}
