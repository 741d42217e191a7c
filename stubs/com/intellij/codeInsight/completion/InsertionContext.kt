// Stand-in for the host platform's InsertionContext: the document, editor and character of a lookup item being put in.
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class InsertionContext(
  val offsetMap: OffsetMap,
  val completionChar: Char,
  val file: PsiFile,
  val editor: Editor
) {
  val project: Project get() = file.project
  val document: Document get() = editor.document
  val startOffset: Int get() = offsetMap.getOffset(CompletionInitializationContext.START_OFFSET)
  val selectionEndOffset: Int get() = offsetMap.getOffset(CompletionInitializationContext.IDENTIFIER_END_OFFSET)
  val tailOffset: Int get() = editor.caretModel.offset
}
