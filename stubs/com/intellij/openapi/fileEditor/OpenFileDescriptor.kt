// Stand-in for the host platform's OpenFileDescriptor: a file of a project to open, with the offset to put the caret at (-1 for none).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class OpenFileDescriptor(val project: Project, val file: VirtualFile, val offset: Int) {
  /** Opens the file in its editors. */
  open fun navigate(requestFocus: Boolean) {
    navigateInEditor(project, requestFocus)
  }

  /** Opens the file in its editors, the caret at the offset; whether any editor was opened. */
  open fun navigateInEditor(project: Project, requestFocus: Boolean): Boolean =
    FileEditorManager.getInstance(project).openEditor(this, requestFocus).isNotEmpty()

  companion object {
    /** Unfolds the fold region at the caret's line; the headless editor folds nothing, so nothing is folded there. */
    @JvmStatic
    fun unfoldCurrentLine(editor: Editor) {
    }
  }
}
