// Stand-in for the host platform's CompletionInitializationContext: what a completion starts from, before providers run.
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * Unlike the platform, both keys take the caret offset, ignoring any selection and any identifier
 * after the caret.
 */
open class CompletionInitializationContext(
  val editor: Editor,
  val caret: Caret,
  val file: PsiFile,
  val completionType: CompletionType,
  val invocationCount: Int
) {
  val project: Project get() = file.project

  val offsetMap: OffsetMap = OffsetMap(editor.document).also {
    it.addOffset(START_OFFSET, caret.offset)
    it.addOffset(IDENTIFIER_END_OFFSET, caret.offset)
  }

  companion object {
    @JvmField
    val START_OFFSET = OffsetMap.Key("startOffset")

    @JvmField
    val IDENTIFIER_END_OFFSET = OffsetMap.Key("identifierEnd")
  }
}
