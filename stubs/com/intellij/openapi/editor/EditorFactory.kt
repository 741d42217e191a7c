// Stand-in for the host platform's EditorFactory: creates and releases editors and tells its listeners.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

abstract class EditorFactory {
  abstract fun createDocument(text: CharSequence): Document
  abstract fun createEditor(document: Document, project: Project?, kind: EditorKind): Editor
  /**
   * Gives the main-editor kind here; the platform's factory gives the untyped kind when no kind is
   * passed.
   */
  fun createEditor(document: Document, project: Project?): Editor = createEditor(document, project, EditorKind.MAIN_EDITOR)
  fun createEditor(document: Document): Editor = createEditor(document, null)
  abstract fun releaseEditor(editor: Editor)
  abstract fun getAllEditors(): Array<Editor>
  abstract fun getEditors(document: Document): Array<Editor>
  abstract fun getEditors(document: Document, project: Project?): Array<Editor>
  abstract fun addEditorFactoryListener(listener: EditorFactoryListener, parentDisposable: Disposable)

  /** Tells its listeners the caret, selection and document events of every editor made here. */
  val eventMulticaster: com.intellij.openapi.editor.event.EditorEventMulticaster = com.intellij.openapi.editor.event.EditorEventMulticaster()

  val allEditors: Array<Editor> @JvmName("allEditorsOf") get() = getAllEditors()

  /** Shows the editors anew, as changed settings say. */
  fun refreshAllEditors() = getAllEditors().forEach { it.contentComponent?.let { c -> c.revalidate(); c.repaint() } }

  companion object {
    @JvmStatic
    fun getInstance(): EditorFactory = ApplicationManager.getApplication().getService(EditorFactoryImpl::class.java)
  }
}

@Service
class EditorFactoryImpl : EditorFactory() {
  private val editors = CopyOnWriteArrayList<Editor>()
  private val listeners = CopyOnWriteArrayList<EditorFactoryListener>()

  override fun createDocument(text: CharSequence): Document = DocumentImpl(text)

  override fun createEditor(document: Document, project: Project?, kind: EditorKind): Editor {
    val editor = EditorImpl(document, project, false, kind)
    editors.add(editor)
    eventMulticaster.editorCreated(editor)
    val event = EditorFactoryEvent(this, editor)
    for (l in listeners) l.editorCreated(event)
    return editor
  }

  override fun releaseEditor(editor: Editor) {
    if (!editors.remove(editor)) return
    val event = EditorFactoryEvent(this, editor)
    try {
      for (l in listeners) l.editorReleased(event)
    } finally {
      (editor as EditorImpl).release()
    }
  }

  override fun getAllEditors(): Array<Editor> = editors.toTypedArray()

  override fun getEditors(document: Document): Array<Editor> = editors.filter { it.document === document }.toTypedArray()

  override fun getEditors(document: Document, project: Project?): Array<Editor> =
    editors.filter { it.document === document && (project == null || it.project == project) }.toTypedArray()

  override fun addEditorFactoryListener(listener: EditorFactoryListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }
}
