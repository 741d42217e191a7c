package com.jetbrains.rider.editorActions

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** Hands a character typed in a project's editor to the front end's typing handlers before the platform inserts it (registered as a typedHandler). */
class FrontendTypedHandlerDelegate : TypedHandlerDelegate() {
  override fun beforeCharTyped(c: Char, project: Project, editor: Editor, file: PsiFile, fileType: FileType): Result =
    FrontendTypedHandlerManager.getInstance(project).typeCharOnBackend(c, editor, file)
}
