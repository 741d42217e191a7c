package com.jetbrains.rider.ideaInterop.fileTypes.csharp

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.rider.editorActions.FrontendTypedHandler

/**
 * The C# typing assistance the backend serves (registered at com.intellij.backend.typedHandler for C#): each key typed in
 * a C# file on disk goes to the backend, which writes the closing half of an opened pair itself and types over a closing
 * half; a key that cannot go on an identifier ends the completion lookup.
 */
class CSharpTypedHandler : FrontendTypedHandler {
  override fun isCompletionTerminator(editor: Editor, c: Char): Boolean = !Character.isJavaIdentifierPart(c)

  override fun isWritableTypingAssist(editor: Editor, c: Char): Boolean = c in PAIRS

  /** The editor actions of a typing session run asynchronously, as typed keys do. */
  override fun isBackendTypedActionSync(frontendId: String, project: Project): Boolean = false

  override fun isAvailable(file: PsiFile): Boolean = file.virtualFile != null

  override fun isAvailable(file: PsiFile, offset: Int): Boolean = isAvailable(file)

  companion object {
    /** The keys that open a pair the backend closes, and their closing halves. */
    private const val PAIRS = "([{\")]}"
  }
}
