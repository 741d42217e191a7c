// Stand-in for the host's editor synchronizer under the patch engine: binds an editor of a patch-engine document and
// describes its carets for the backend.
package com.jetbrains.rd.ide.editor

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.model.RdCaret
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.ide.model.PatchEngineTextControlModel
import com.jetbrains.rd.ide.model.RdAbstractEditorVersion
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.util.reactive.Signal

abstract class PatchEngineEditorSynchronizer(
  override val textControlLifetime: Lifetime,
  val session: ClientAppSession,
  override val editor: Editor,
  override val textControlId: TextControlId,
  val editorModel: TextControlModel,
  val documentSynchronizer: DocumentSynchronizer,
  val engine: RdPatchEngine
) : EditorSynchronizer {
  override var isSelected: Boolean = false
  val shownState = EditorShownState()
  private var caretModelVersion = 0

  /** Told of each scrolling request of the other side before it is carried out. */
  val scrollingReceived = Signal<ScrollingInfo>()

  override fun setFocused(value: Boolean) { shownState.focused = value }
  override fun setVisible(value: Boolean) { shownState.visible = value }

  /** The editor's version: its document's, and its caret model's, moved each time this side sends its carets and taken from the other side's patches. */
  override fun getVersion(): RdAbstractEditorVersion = RdEditorVersion(documentSynchronizer.version as RdDocumentVersion, caretModelVersion)

  /**
   * Starts the synchronizer: the model's scrolling requests move the caret while the editor is bound; a caret moved, or its
   * document changed, while the engine records (a key typed, an editor action) is sent in the patch: the editor's version
   * and the caret's offset recorded, and those from before the session's first change as the ones it found.
   */
  open fun init() {
    (editorModel as? PatchEngineTextControlModel)?.scrolling?.advise(textControlLifetime) { performScrollingRequest(it) }
    val listener = object : CaretListener {
      override fun caretPositionChanged(event: CaretEvent) {
        if (!engine.hasActivePatch) return
        engine.recordExpectedVersion(RdPatchEditorVersion(getVersion(), textControlId, editor.logicalPositionToOffset(event.oldPosition)))
        caretModelVersion++
        recordVersion()
      }
    }
    editor.caretModel.addCaretListener(listener)
    textControlLifetime.onTermination { editor.caretModel.removeCaretListener(listener) }
    // (told after the document's synchronizer, so at the document's version after the change)
    editor.document.addDocumentListener(object : DocumentListener {
      override fun beforeDocumentChange(event: DocumentEvent) {
        if (engine.hasActivePatch) engine.recordExpectedVersion(RdPatchEditorVersion(getVersion(), textControlId, editor.caretModel.offset))
      }
      override fun documentChanged(event: DocumentEvent) { if (engine.hasActivePatch) recordVersion() }
    }, textControlLifetime.createNestedDisposable("PatchEngineEditorSynchronizer"))
  }

  private fun recordVersion() = engine.recordVersion(RdPatchEditorVersion(getVersion(), textControlId, editor.caretModel.offset))

  /**
   * Takes the carets of the other side's patch, or those a request of this side found (the request undone): the caret to
   * [caretOffset], at [version] (its document's taken already).
   */
  fun takeOtherSideCaret(version: RdEditorVersion, caretOffset: Int) {
    editor.caretModel.moveToOffset(caretOffset)
    caretModelVersion = version.caretModelVersion
  }

  /** Moves the caret to the offset the other side asks to show (the headless editor scrolls to its caret). */
  fun performScrollingRequest(request: ScrollingInfo) {
    editor.caretModel.moveToOffset(request.offset.coerceIn(0, editor.document.textLength))
  }

  /** Sends the carets of an editor made on this side, as its first caret state (its version recorded in the engine's open session, if any). */
  fun sendInitialCaretState() {
    val model = editorModel as? PatchEngineTextControlModel ?: return
    caretModelVersion++
    model.caretState.set(createModelCaretState())
    recordVersion()
  }

  /** The carets of the editor now, for the backend. */
  abstract fun createModelCaretState(): RdCaretState
}

/** The model of a caret: its offset and selection. */
fun Caret.createModelCaret(): RdCaret = RdCaret(offset, selectionStart, selectionEnd)

/** The caret's id: its place among the editor's carets. */
val Caret.id: String? get() = caretModel.allCarets.indexOf(this).takeIf { it >= 0 }?.toString()

/** The carets of [caretModel] at [version], the primary one first. */
fun createModelCaretState(caretModel: CaretModel, version: RdDocumentVersion): RdCaretState =
  RdCaretState(caretModel.primaryCaret.id ?: "0", caretModel.allCarets.map { it.createModelCaret() }, version)
