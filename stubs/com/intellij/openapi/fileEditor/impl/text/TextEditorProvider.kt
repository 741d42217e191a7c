// Stand-in for the host platform's TextEditorProvider: the text editor (file editor) that shows an Editor.
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

class TextEditorProvider private constructor() {
  /** The open text editor of the project that shows [editor]; an editor shown in none gets its own, kept on it. */
  fun getTextEditor(editor: Editor): TextEditor {
    val project = editor.project
    if (project != null) {
      FileEditorManager.getInstance(project).allEditors.firstOrNull { (it as? TextEditor)?.editor === editor }?.let { return it as TextEditor }
    }
    return editor.getUserData(OWN_TEXT_EDITOR) ?: EditorWrapper(editor).also { editor.putUserData(OWN_TEXT_EDITOR, it) }
  }

  private class EditorWrapper(override val editor: Editor) : UserDataHolderBase(), TextEditor {
    override val file: VirtualFile? get() = FileDocumentManager.getInstance().getFile(editor.document)
    override val name: String get() = "Text"
    override val isValid: Boolean get() = !editor.isDisposed
    override fun dispose() {}
  }

  companion object {
    private val OWN_TEXT_EDITOR = Key.create<TextEditor>("TextEditorProvider.ownTextEditor")
    private val instance = TextEditorProvider()

    @JvmStatic
    fun getInstance(): TextEditorProvider = instance
  }
}
