package com.jetbrains.rider.editorActions

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.rdclient.patches.isPatchEngineEnabled

/**
 * Hands a character typed in a project's editor to the front end's typing handlers before the platform inserts it (registered
 * as a typedHandler); with the patch engine on, the key reaches the backend with its patch in the type-key request instead.
 */
class FrontendTypedHandlerDelegate : TypedHandlerDelegate() {
  override fun beforeCharTyped(c: Char, project: Project, editor: Editor, file: PsiFile, fileType: FileType): Result =
    if (isPatchEngineEnabled()) Result.CONTINUE else FrontendTypedHandlerManager.getInstance(project).typeCharOnBackend(c, editor, file)
}
