package com.jetbrains.rider.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * A language's typing assistance served by the backend (EP com.intellij.backend.typedHandler, one per
 * language): which typed characters it handles and how.
 */
interface FrontendTypedHandler {
  /** Whether [c] ends the completion lookup open in [editor]. */
  fun isCompletionTerminator(editor: Editor, c: Char): Boolean

  /** Whether typing [c] may make the backend change the text (not only move the caret). */
  fun isWritableTypingAssist(editor: Editor, c: Char): Boolean

  /** Whether the backend runs the editor action [frontendId] synchronously while typing. */
  fun isBackendTypedActionSync(frontendId: String, project: Project): Boolean

  fun isAvailable(file: PsiFile): Boolean

  fun isAvailable(file: PsiFile, offset: Int): Boolean
}
