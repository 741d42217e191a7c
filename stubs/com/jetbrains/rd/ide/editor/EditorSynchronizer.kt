// Stand-in for the host's editor synchronizer: keeps an editor's carets and its protocol model equal while the editor is bound.
package com.jetbrains.rd.ide.editor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.ide.model.DocOffsetAndVirtualModel
import com.jetbrains.rd.ide.model.RdAbstractEditorVersion
import com.jetbrains.rd.ide.model.RdCaretModelChange
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.SelectionVersion
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.ide.model.RdOpenFileDescriptor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor

interface EditorSynchronizer {
  val editor: Editor
  val textControlId: TextControlId
  /** Whether the editor is the selected one of its window. */
  var isSelected: Boolean
  /** Ends when the editor is no longer bound. */
  val textControlLifetime: Lifetime
  fun getVersion(): RdAbstractEditorVersion

  /** Opens the editor's file at the descriptor's offset, focused when [focus]. */
  fun openEditor(focus: Boolean, descriptor: RdOpenFileDescriptor) {
    val project = editor.project ?: return
    val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return
    FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, descriptor.docOffset ?: -1), focus)
  }

  /** The other side asks to show the editor. */
  fun receiveVisibleRequestFromModel() {}

  /** The other side asks to show and focus the editor. */
  fun receiveFocusRequestFromModel(descriptor: RdOpenFileDescriptor) = openEditor(true, descriptor)

  fun setFocused(value: Boolean) {}
  fun setVisible(value: Boolean) {}
}

/** Whether a synchronizer's editor is shown and has the focus, as the requests of the other side left them. */
class EditorShownState {
  @Volatile var focused = false
  @Volatile var visible = false
}

abstract class EditorSynchronizerBase(
  val session: ClientAppSession,
  override val textControlLifetime: Lifetime,
  final override val textControlId: TextControlId,
  private val model: TextControlModel,
  final override val editor: Editor
) : EditorSynchronizer {
  protected val logger = SynchronizerLogger(Logger.getInstance("#com.jetbrains.rd.ide.editor.EditorSynchronizer(${textControlId.documentId})"))
  /** The client the editor belongs to; the synchronizer's work runs under it. */
  val clientId: ClientId = ClientId(textControlId.clientId)
  /** Set while a caret state from the other side is applied, so it is not sent back. */
  protected var dontSendChange = false
  override var isSelected: Boolean = false
  val shownState = EditorShownState()

  override fun setFocused(value: Boolean) { shownState.focused = value }
  override fun setVisible(value: Boolean) { shownState.visible = value }

  open fun getEditorModel(): TextControlModel = model

  /** Starts listening: a synchronizer that listens to the document or the carets hears their changes while the editor is bound. */
  open fun init() {
    if (this is DocumentListener) editor.document.addDocumentListener(this, textControlLifetime.createNestedDisposable("editor synchronizer"))
    if (this is CaretListener) editor.caretModel.addCaretListener(this, textControlLifetime.createNestedDisposable("editor synchronizer carets"))
  }

  /** Applies a caret state from the other side. */
  abstract fun receiveSelection(change: RdCaretModelChange)

  /** Moves the caret to the offset the other side asks to show (the headless editor scrolls to its caret). */
  open fun receiveScrollingRequest(request: ScrollingInfo) {
    editor.caretModel.moveToOffset(request.offset.coerceIn(0, editor.document.textLength))
  }

  companion object {
    /** The version of an editor neither side has changed yet. */
    val initVersion = SelectionVersion(0, 0)
  }
}

/** The synchronizer's log: messages built only when their level is on. */
class SynchronizerLogger(val logger: Logger) {
  inline fun trace(message: () -> String) {
    if (logger.isTraceEnabled) logger.trace(message())
  }

  inline fun debug(message: () -> String) {
    if (logger.isDebugEnabled) logger.debug(message())
  }

  fun error(message: String) = logger.error(message)

  fun assertTrue(value: Boolean, message: String): Boolean = logger.assertTrue(value, message)
}

/** How far past its line's end [position] stands (virtual space), 0 when it is inside the text. */
fun calcVirtualDelta(editor: Editor, offset: Int, position: VisualPosition): Int {
  val atOffset = editor.offsetToVisualPosition(offset)
  return if (position.line == atOffset.line) maxOf(0, position.column - atOffset.column) else 0
}

fun DocOffsetAndVirtualModel.toDebugString(): String = if (virtualDelta == 0) "$offset" else "$offset+$virtualDelta"

/** A short text naming the text control, for logs. */
fun com.jetbrains.rd.ide.model.TextControlId.toDebugString(): String = "${documentId}#$tabIndex ($kind)"
