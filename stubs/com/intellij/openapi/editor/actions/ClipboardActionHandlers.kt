// Stand-in for the host platform's own handlers of the editor's Copy, Cut and Paste actions, over the clipboard.
package com.intellij.openapi.editor.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorModificationUtil
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.actionSystem.EditorTextInsertHandler
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.util.Producer
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable

/** Copies the selection to the clipboard, and with [cut] takes it out of the document; no selection, nothing. */
class CopyOrCutActionHandler(private val cut: Boolean) : EditorActionHandler() {
  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
    val selection = editor.selectionModel
    if (!selection.hasSelection()) return
    CopyPasteManager.getInstance().setContents(StringSelection(selection.selectedText ?: ""))
    if (cut) WriteCommandAction.writeCommandAction(editor.project).withName("Cut").run<RuntimeException> {
      EditorModificationUtil.deleteSelectedText(editor)
    }
  }
}

/** Pastes the text of what the producer gives (or of the clipboard) over the selection, the caret after it. */
class PasteActionHandler : EditorActionHandler(), EditorTextInsertHandler {
  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) =
    execute(editor, dataContext, dataContext.getData(PasteAction.TRANSFERABLE_PROVIDER))

  override fun execute(editor: Editor, dataContext: DataContext, producer: Producer<out Transferable>?) {
    val content = EditorModificationUtil.getContentsToPasteToEditor(producer) ?: return
    if (!content.isDataFlavorSupported(DataFlavor.stringFlavor)) return
    val text = content.getTransferData(DataFlavor.stringFlavor) as String
    if (!EditorModificationUtil.checkModificationAllowed(editor)) return
    WriteCommandAction.writeCommandAction(editor.project).withName("Paste").run<RuntimeException> {
      EditorModificationUtil.deleteSelectedText(editor)
      EditorModificationUtil.insertStringAtCaret(editor, text, true, true)
    }
  }
}
