// Stand-in for the host platform's EditorEventMulticaster: listeners told of the caret, selection and document events of every editor.
package com.intellij.openapi.editor.event

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Listeners here hear only the editors handed to editorCreated; in the host platform the
 * multicaster gets the caret, selection and document events of every editor on its own.
 */
class EditorEventMulticaster {
  private val caretListeners = CopyOnWriteArrayList<CaretListener>()
  private val selectionListeners = CopyOnWriteArrayList<SelectionListener>()
  private val documentListeners = CopyOnWriteArrayList<DocumentListener>()
  private val documents = Collections.newSetFromMap(WeakHashMap<Document, Boolean>())

  fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) = add(caretListeners, listener, parentDisposable)

  fun addSelectionListener(listener: SelectionListener, parentDisposable: Disposable) = add(selectionListeners, listener, parentDisposable)

  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) = add(documentListeners, listener, parentDisposable)

  private fun <L> add(list: MutableList<L>, listener: L, parentDisposable: Disposable) {
    list.add(listener)
    Disposer.register(parentDisposable) { list.remove(listener) }
  }

  /** Starts forwarding the events of [editor] (and of its document, once) to the listeners. */
  fun editorCreated(editor: Editor) {
    editor.caretModel.addCaretListener(object : CaretListener {
      override fun caretPositionChanged(event: CaretEvent) = caretListeners.forEach { it.caretPositionChanged(event) }
      override fun caretAdded(event: CaretEvent) = caretListeners.forEach { it.caretAdded(event) }
      override fun caretRemoved(event: CaretEvent) = caretListeners.forEach { it.caretRemoved(event) }
    })
    editor.selectionModel.addSelectionListener(object : SelectionListener {
      override fun selectionChanged(e: SelectionEvent) = selectionListeners.forEach { it.selectionChanged(e) }
    })
    val document = editor.document
    if (synchronized(documents) { documents.add(document) }) {
      document.addDocumentListener(object : DocumentListener {
        override fun beforeDocumentChange(event: DocumentEvent) = documentListeners.forEach { it.beforeDocumentChange(event) }
        override fun documentChanged(event: DocumentEvent) = documentListeners.forEach { it.documentChanged(event) }
      })
    }
  }
}
