// Stand-in for the host platform's FileEditorManagerImpl: opens a file's document in a text editor made by the EditorFactory (a .plist also in the plist editor).
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
class FileEditorManagerImpl(private val project: Project) : com.intellij.openapi.fileEditor.ex.FileEditorManagerEx() {
  private class TextEditorImpl(override val file: VirtualFile, override val editor: Editor) : UserDataHolderBase(), TextEditor {
    override val name: String get() = "Text"
    override val isValid: Boolean get() = !editor.isDisposed
    override fun dispose() = EditorFactory.getInstance().releaseEditor(editor)
  }

  private val opened = LinkedHashMap<VirtualFile, TextEditorImpl>()
  private var selected: VirtualFile? = null

  override fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    val existing = opened[file]
    val editor = existing ?: run {
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return emptyArray()
      TextEditorImpl(file, EditorFactory.getInstance().createEditor(document, project)).also {
        opened[file] = it
        Disposer.register(project, it)
      }
    }
    val old = selected
    if (focusEditor || selected == null) selected = file
    if (existing == null) project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
    // a .plist is shown in the plist editor as well
    if (existing == null && file.extension == "plist") intellij.cidr.cocoaPlistEditor.plistEditor.PlistEditor.show(file)
    selectionChanged(old, old?.let { opened[it] })
    return arrayOf(editor)
  }

  /** Tells the listeners when the selected file is no longer [old] (shown in [oldEditor]). */
  private fun selectionChanged(old: VirtualFile?, oldEditor: FileEditor?) {
    if (old == selected) return
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
      .selectionChanged(com.intellij.openapi.fileEditor.FileEditorManagerEvent(this, old, oldEditor, selected, selected?.let { opened[it] }))
  }

  override fun closeFile(file: VirtualFile) {
    if (file !in opened) return
    project.messageBus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER).beforeFileClosed(this, file)
    val editor = opened.remove(file)!!
    if (selected == file) {
      selected = opened.keys.lastOrNull()
      selectionChanged(file, editor)
    }
    Disposer.dispose(editor)
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
  }

  override val openFiles: Array<VirtualFile> get() = opened.keys.toTypedArray()
  override val selectedFiles: Array<VirtualFile> get() = listOfNotNull(selected).toTypedArray()
  override val selectedEditor: FileEditor? get() = selected?.let { opened[it] }
  override val selectedTextEditor: Editor? get() = selected?.let { opened[it]?.editor }
  override val allEditors: Array<FileEditor> get() = opened.values.toTypedArray()
  override fun getEditors(file: VirtualFile): Array<FileEditor> = listOfNotNull(opened[file]).toTypedArray()
  override fun isFileOpen(file: VirtualFile) = file in opened
}
