package com.jetbrains.rider.ideaInterop.fileTypes.csharp

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.rider.editorActions.FrontendTypedHandler

/** C#'s typing assistance, served by the backend: each key typed in a C# file goes to it in a typing session, which it only observes. */
class CSharpTypedHandler : FrontendTypedHandler {
  override fun isCompletionTerminator(editor: Editor, c: Char): Boolean = false

  override fun isWritableTypingAssist(editor: Editor, c: Char): Boolean = false

  override fun isBackendTypedActionSync(frontendId: String, project: Project): Boolean = false

  override fun isAvailable(file: PsiFile): Boolean = true

  override fun isAvailable(file: PsiFile, offset: Int): Boolean = true
}
