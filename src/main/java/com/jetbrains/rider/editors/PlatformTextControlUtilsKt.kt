/*
 * Converts between the editor's caret and selection state and the protocol SelectionRange, in
 * which each end is a document offset plus a virtual delta for columns past the end of a line.
 * applyTo pushes a range into the editor and createSelectionRange reads one back; both use only
 * the caret with the smallest offset, so other carets are left untouched or ignored. fromOffset
 * and fromOffsetAndPosition build each end, measuring the virtual delta from the visual position
 * only outside bulk document updates. The remaining extensions look up the PSI file, the editor
 * for a TextControlId, the start offset, and debug and log strings.
 */
package com.jetbrains.rider.editors

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.document.createLogCategory
import com.jetbrains.rd.ide.editor.calcVirtualDelta
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.DocOffsetAndVirtualModel
import com.jetbrains.rd.ide.model.SelectionRange
import com.jetbrains.rd.ide.model.SelectionRangeWithVersion
import com.jetbrains.rd.ide.model.SelectionVersion
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import kotlin.math.max
import kotlin.math.min

/**
 * Picks the caret with the lowest offset, which need not be the primary caret.
 */
private fun CaretModel.firstCaret() = allCarets.sortedBy { it.offset }.first()

private fun Editor.toVisualPosition(pos: DocOffsetAndVirtualModel): VisualPosition {
  // A negative delta fails here with IllegalArgumentException.
  require(pos.virtualDelta >= 0)

  val visualPos = offsetToVisualPosition(pos.offset)
  // Virtual space is added on the same visual line, so an offset at visual column 4 with a delta
  // of 3 becomes column 7, and leansRight is kept.
  return if (pos.virtualDelta == 0) visualPos else VisualPosition(visualPos.line, visualPos.column + pos.virtualDelta, visualPos.leansRight)
}

//non-multicursor light implementation
fun SelectionRange.applyTo(editor: Editor) {
  val caretModel = editor.caretModel
  val caret = caretModel.firstCaret()

  val (anchorOffset, anchorVirtualDelta) = selectionAnchor
  val (activeOffset, activeVirtualDelta) = activePosition

  //set selection

  if (activePosition == selectionAnchor) {
    // Equal ends mean a collapsed range, so any existing selection is cleared and only the caret
    // move below applies.
    if (caret.hasSelection()) caret.removeSelection()
  }
  else if (anchorVirtualDelta <= 0 && activeVirtualDelta <= 0) {
    // With no virtual space at either end, the two plain offsets are enough; the anchor is passed
    // first, so the range may run backwards.
    caret.setSelection(anchorOffset, activeOffset)
  }
  else {
    //selection is in virtual space

    caret.setSelection(editor.toVisualPosition(selectionAnchor), anchorOffset, editor.toVisualPosition(activePosition), activeOffset)
  }

  //move caret
  if (activeVirtualDelta > 0) {
    // A caret past the end of a line can only be placed through a visual position, because an
    // offset alone carries no virtual columns.
    caret.moveToVisualPosition(editor.toVisualPosition(activePosition))
  }
  else {
    caret.moveToOffset(activeOffset)
  }
}

@RiderOnly
fun CaretModel.createSelectionRange(): SelectionRange {
  val caret = firstCaret()
  val editor = caret.editor
  val doc = editor.document
  // During a bulk update, both ends get a zero virtual delta and visual positions are not
  // consulted.
  val bulkUpdate = (doc as? DocumentEx)?.isInBulkUpdate ?: false

  val offset = caret.offset

  var active: DocOffsetAndVirtualModel =
    if (bulkUpdate) fromOffset(offset)
    else fromOffsetAndPosition(editor, offset, caret.visualPosition)

  if (!caret.hasSelection()) {
    // With no selection, the anchor and the active end are the same caret position.
    return SelectionRange(active, active)
  }

  //norm selection offsets
  val selectionStart = min(caret.selectionStart, caret.selectionEnd)
  val selectionEnd = max(caret.selectionStart, caret.selectionEnd)

  // A caret strictly inside the selection is not a usable active end, so the active end becomes
  // the selection end opposite the lead offset; for example, with lead 10 and selection 10..20,
  // active becomes 20.
  if (selectionStart < offset && offset < selectionEnd) {
    val isAnchorAtStart = caret.leadSelectionOffset != caret.selectionStart
    val anchorOffset = if (isAnchorAtStart) caret.selectionStart else caret.selectionEnd

    active =
      if (bulkUpdate) fromOffset(anchorOffset)
      else fromOffsetAndPosition(
        editor, anchorOffset,
        (if (isAnchorAtStart) caret.selectionStartPosition else caret.selectionEndPosition)
        !!)
  }

  //build anchor
  val anchor =
    if (bulkUpdate) fromOffset(caret.leadSelectionOffset)
    else fromOffsetAndPosition(editor, caret.leadSelectionOffset, caret.leadSelectionPosition)

  // The anchor always comes from the lead selection offset, whichever end the active position was
  // taken from.
  return SelectionRange(anchor, active)
}

private fun fromOffset(anchorOffset: Int) = DocOffsetAndVirtualModel(anchorOffset, 0, false)

private fun fromOffsetAndPosition(editor: Editor, caretOffset: Int, visualPosition: VisualPosition): DocOffsetAndVirtualModel {
  // The virtual delta comes from comparing the offset with the caret's visual position.
  return DocOffsetAndVirtualModel(caretOffset, calcVirtualDelta(editor, caretOffset, visualPosition), false)
}

/**
 * Returns null when the editor has no project, and otherwise whatever the project's
 * PsiDocumentManager maps the document to.
 */
fun Editor.getPsiFile(): PsiFile? {
  val project = project ?: return null
  return PsiDocumentManager.getInstance(project).getPsiFile(document)
}

fun SelectionRange.toDebugString(): String {
  return "(active: ${activePosition.toDebugString()} - anchor: ${selectionAnchor.toDebugString()})"
}

fun SelectionVersion.toDebugString(): String {
  return "(master: $masterVersion, slave: $slaveVersion)"
}

fun SelectionRangeWithVersion.toDebugString(): String {
  return "${this.selection.toDebugString()} with version ${this.version.toDebugString()}"
}

private fun getCaretOffset(model: CaretModel): Int {
  return model.firstCaret().offset
}

//may differ from editor.caretModel.primaryCaret.offset when there are several carets
val Editor.startOffset: Int
  get() {
    val currentSelection = selectionModel
    // An existing selection wins, and its start comes from the selection model; without one, the
    // lowest-offset caret is used.
    if (currentSelection.hasSelection())
      return currentSelection.selectionStart

    return getCaretOffset(caretModel)
  }


fun TextControlId.getEditor(project: Project) : Editor? {
  // The lookup is delegated to the project's frontend text control host.
  return FrontendTextControlHost.getInstance(project).getEditor(this)
}

/**
 * The category extends the document's own log category with the tab index and kind, so each editor
 * tab of one document is logged separately.
 */
fun TextControlId.createLogCategory() = "${documentId.createLogCategory()}, $tabIndex, $kind"
