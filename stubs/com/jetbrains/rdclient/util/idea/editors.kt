// Stand-in for the host client's editor helpers: the language of an editor's file and whether it edits at several places.
package com.jetbrains.rdclient.util.idea

import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.jetbrains.rdclient.editors.psiFile

/** The language of the editor's file, null when it has no PSI file. */
fun Editor.getLanguage(): Language? = psiFile?.language

val Editor.language: Language? @JvmName("languageOf") get() = getLanguage()

/** Whether the editor edits at several places at once: it has several carets. */
fun Editor.hasMultipleEditPoints(): Boolean = caretModel.caretCount > 1

@JvmName("editorHasMultipleEditPoints")
fun hasMultipleEditPoints(editor: Editor): Boolean = editor.hasMultipleEditPoints()

/** Runs the editor action [actionId] in [editor], as if invoked there by the user. */
fun executeAction(editor: Editor, actionId: String) {
  val action = com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(actionId) ?: return
  val context = com.intellij.openapi.actionSystem.DataContext { key ->
    when (key) {
      com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR.name -> editor
      com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT.name -> editor.project
      else -> null
    }
  }
  action.actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent.createFromDataContext("", null, context))
}

/** The changes made to [document] while [action] runs, in their order. */
fun collectDocumentChanges(document: com.intellij.openapi.editor.Document, action: () -> Unit): List<com.intellij.openapi.editor.event.DocumentEvent> {
  val changes = ArrayList<com.intellij.openapi.editor.event.DocumentEvent>()
  val disposable = com.intellij.openapi.util.Disposer.newDisposable("collectDocumentChanges")
  try {
    document.addDocumentListener(object : com.intellij.openapi.editor.event.DocumentListener {
      override fun documentChanged(event: com.intellij.openapi.editor.event.DocumentEvent) { changes.add(event) }
    }, disposable)
    action()
  } finally {
    com.intellij.openapi.util.Disposer.dispose(disposable)
  }
  return changes
}

/** The language of the editor's file; the plain-function form. */
@JvmName("getLanguageOf")
fun getLanguage(editor: Editor): Language? = editor.getLanguage()

/** The file type of the document's file, found by its name; null for a document of no file. */
fun com.intellij.openapi.editor.Document.getFileTypeByName(): com.intellij.openapi.fileTypes.FileType? =
  com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(this)?.fileType
