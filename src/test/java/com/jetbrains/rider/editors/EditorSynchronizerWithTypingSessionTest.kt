/*
 * Tests the synchronizer's selection handling both ways. Two RiderTextControlModel instances share
 * the RdId 91 and are bound under "editor" to the front and back protocols, so each sees the
 * other's changes. The synchronizer for the open editor is created on the front model. An edit
 * must send the moved caret to the back model, and a selection set on the back model must land in
 * the editor only when its version is not older than the editor's.
 */
package com.jetbrains.rider.editors

import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.DocOffsetAndVirtualModel
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rd.ide.model.SelectionRange
import com.jetbrains.rd.ide.model.SelectionRangeWithVersion
import com.jetbrains.rd.ide.model.SelectionVersion
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class EditorSynchronizerWithTypingSessionTest : DocumentSyncTestBase() {
  /**
   * An offset with a virtual part of 0 and the flag false.
   */
  private fun at(offset: Int) = DocOffsetAndVirtualModel(offset, 0, false)

  @Test
  fun `a caret moved by an edit reaches the backend and the backend's newer selection lands in the editor, an older one not`() {
    openFile("Program.cs")
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val id = TextControlId(RdFileDocumentId(FileEditorManager.getInstance(project).selectedFiles.single().path), 0, TextControlLocation.EditorTab)
    val front = RiderTextControlModel(null, CreationSide.Frontend, emptyArray())
    val back = RiderTextControlModel(null, CreationSide.Frontend, emptyArray())
    // The same id under each side's identity makes the two models one over the wire.
    front.identify(pair.front.identity, RdId(91))
    back.identify(pair.back.identity, RdId(91))
    front.bind(pair.lifetime, pair.front, "editor")
    back.bind(pair.lifetime, pair.back, "editor")
    EditorSynchronizerWithTypingSession.create(session, pair.lifetime, editor, id, front)

    // the caret at 0 moves right with the inserted text
    EventQueue.invokeAndWait { editor.document.insertString(0, "public ") }
    awaitTrue("the caret on the backend") { back.selection.valueOrNull != null }
    // Offset 7 is the length of "public ", and the synchronizer sends version (1, 0) with it.
    assertEquals(SelectionRangeWithVersion(SelectionRange(at(7), at(7)), SelectionVersion(1, 0)), back.selection.valueOrNull)

    // A selection from 0 to 6 with version (1, 1) leaves the caret at its end, 6.
    pair.back.scheduler.queue { back.selection.set(SelectionRangeWithVersion(SelectionRange(at(0), at(6)), SelectionVersion(1, 1))) }
    awaitTrue("the backend's selection in the editor") { editor.caretModel.offset == 6 }
    assertEquals(0 to 6, editor.selectionModel.selectionStart to editor.selectionModel.selectionEnd)

    // a selection older than the editor's version is dropped
    pair.back.scheduler.queue { back.selection.set(SelectionRangeWithVersion(SelectionRange(at(3), at(3)), SelectionVersion(0, 5))) }
    // A dropped selection changes nothing, so there is no condition to poll and a fixed pause is
    // used instead.
    Thread.sleep(200)
    assertEquals(6, editor.caretModel.offset)
    // Version (0, 5) has a lower first part than (1, 1), so the editor keeps the earlier
    // selection.
    assertEquals(0 to 6, editor.selectionModel.selectionStart to editor.selectionModel.selectionEnd)
  }
}
