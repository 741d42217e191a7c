// Stand-in for the host platform's TypedHandlerDelegate: told of a character typed into an editor; its result says
// whether the platform goes on to insert it.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

abstract class TypedHandlerDelegate {
  enum class Result { STOP, CONTINUE, DEFAULT }

  open fun beforeCharTyped(c: Char, project: Project, editor: Editor, file: PsiFile, fileType: com.intellij.openapi.fileTypes.FileType): Result = Result.CONTINUE

  /** Before the character is inserted: may schedule a popup (completion, parameter info) for it. */
  open fun checkAutoPopup(charTyped: Char, project: Project, editor: Editor, file: PsiFile): Result = Result.CONTINUE

  open fun charTyped(c: Char, project: Project, editor: Editor, file: PsiFile): Result = Result.CONTINUE
}
