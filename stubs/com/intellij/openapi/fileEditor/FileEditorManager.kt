// Stand-in for the host platform's FileEditorManager: the files open in the project, each in a text editor, one selected.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class FileEditorManager {
  abstract fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor>
  abstract fun closeFile(file: VirtualFile)
  abstract val openFiles: Array<VirtualFile>
  abstract val selectedFiles: Array<VirtualFile>
  abstract val selectedEditor: FileEditor?
  abstract val selectedTextEditor: Editor?
  abstract val allEditors: Array<FileEditor>
  abstract fun getEditors(file: VirtualFile): Array<FileEditor>
  abstract fun isFileOpen(file: VirtualFile): Boolean

  /** The editor of [file] shown: the selected one when [file] is the selected file, else its first. */
  open fun getSelectedEditor(file: VirtualFile): FileEditor? =
    selectedEditor?.takeIf { selectedFiles.firstOrNull() == file } ?: getEditors(file).firstOrNull()

  private val topComponents = java.util.concurrent.ConcurrentHashMap<FileEditor, MutableList<javax.swing.JComponent>>()

  /** Shows [component] above [editor] (panels are kept in order, the first on top). */
  fun addTopComponent(editor: FileEditor, component: javax.swing.JComponent) {
    topComponents.computeIfAbsent(editor) { java.util.concurrent.CopyOnWriteArrayList() }.add(component)
  }

  fun removeTopComponent(editor: FileEditor, component: javax.swing.JComponent) {
    topComponents[editor]?.remove(component)
  }

  /** Opens the descriptor's file in a text editor and puts the caret at its offset, when it has one; the editor, or null when the file is not shown as text. */
  fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
    val editor = openFile(descriptor.file, focusEditor).filterIsInstance<TextEditor>().firstOrNull()?.editor ?: return null
    if (descriptor.offset >= 0) editor.caretModel.moveToOffset(minOf(descriptor.offset, editor.document.textLength))
    return editor
  }

  /** The components shown above [editor]. */
  fun getTopComponents(editor: FileEditor): List<javax.swing.JComponent> = topComponents[editor]?.toList() ?: emptyList()

  /** Opens the descriptor's file; its text editors get the caret at the descriptor's offset. The editors opened. */
  fun openEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor> {
    val editors = openFile(descriptor.file, focusEditor).toList()
    for (editor in editors.filterIsInstance<TextEditor>()) {
      if (descriptor.offset >= 0) editor.editor.caretModel.moveToOffset(minOf(descriptor.offset, editor.editor.document.textLength))
    }
    return editors
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManagerImpl::class.java)
  }
}

/** Told when files are opened, closed, and when the selected file changes; subscribed on the project's message bus. */
interface FileEditorManagerListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
  fun fileClosed(source: FileEditorManager, file: VirtualFile) {}
  fun selectionChanged(event: FileEditorManagerEvent) {}

  /** Told before a file's editors go. */
  interface Before {
    fun beforeFileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
      @JvmField
      val FILE_EDITOR_MANAGER: com.intellij.util.messages.Topic<Before> = com.intellij.util.messages.Topic(Before::class.java)
    }
  }

  companion object {
    @JvmField
    val FILE_EDITOR_MANAGER: com.intellij.util.messages.Topic<FileEditorManagerListener> =
      com.intellij.util.messages.Topic(FileEditorManagerListener::class.java)
  }
}
