// Stand-in for the host platform's own handlers of the editor's Enter, Tab, Backspace, Delete and Escape actions.
package com.intellij.openapi.editor.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorModificationUtil
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/** Puts [text] in place of the selection, or at the caret, the caret after it (Enter, Tab). */
class InsertTextActionHandler(private val name: String, private val text: String) : EditorActionHandler() {
  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
    if (!EditorModificationUtil.checkModificationAllowed(editor)) return
    WriteCommandAction.writeCommandAction(editor.project).withName(name).run<RuntimeException> {
      EditorModificationUtil.deleteSelectedText(editor)
      EditorModificationUtil.insertStringAtCaret(editor, text, true, true)
    }
  }
}

/** Deletes the selection, or with none the character before the caret ([backward], Backspace) or after it (Delete). */
class DeleteCharActionHandler(private val backward: Boolean) : EditorActionHandler() {
  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
    if (!EditorModificationUtil.checkModificationAllowed(editor)) return
    WriteCommandAction.writeCommandAction(editor.project).withName(if (backward) "Backspace" else "Delete").run<RuntimeException> {
      if (editor.selectionModel.hasSelection()) return@run EditorModificationUtil.deleteSelectedText(editor)
      val start = editor.caretModel.offset - if (backward) 1 else 0
      if (start >= 0 && start < editor.document.textLength) editor.document.deleteString(start, start + 1)
    }
  }
}

/** Escape: the selection goes. */
class EscapeActionHandler : EditorActionHandler() {
  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) = editor.selectionModel.removeSelection()
}
