// Stand-in for the host platform's CompletionParameters: where and how a completion was called.
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

open class CompletionParameters(
  val position: PsiElement,
  val originalFile: PsiFile,
  val completionType: CompletionType,
  val offset: Int,
  val invocationCount: Int,
  val editor: Editor,
  val process: CompletionProcess
) {
  /** An automatic popup is a completion nobody called explicitly. */
  val isAutoPopup: Boolean get() = invocationCount == 0
}
