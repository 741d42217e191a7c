/*
 * Two tests open a joined editor, run CodeCompletion through complete and finish the lookup with
 * one chosen item via choose, then compare the editor text. choose returns only once the backend's
 * copy matches the editor, so the assertions run after the change has gone both ways.
 */
package com.jetbrains.rider.completion

import com.intellij.openapi.editor.Editor
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue

/** A backend item chosen in the lookup: the backend puts it in its copy in place of the prefix, and the change is replayed at every caret. */
class ProtocolLookupItemTest : JoinedEditorTestBase() {
  private fun choose(editor: Editor, word: String) {
    val lookup = complete()
    // single fails if the lookup has no item, or more than one, with that lookup string.
    EventQueue.invokeAndWait { lookup.finishLookup('\n', lookup.items.single { it.lookupString == word }) }
    awaitTrue("the backend's copy") { copies.text(editor.getTextControlId()!!.documentId) == editor.document.text }
  }

  @Test
  fun `an item chosen at one caret is put in by the backend`() {
    val editor = openJoined("Words.cs", "count Cold Co")
    // Offset 13 is the end of "count Cold Co", right after the prefix "Co".
    EventQueue.invokeAndWait { editor.caretModel.moveToOffset(13) }
    choose(editor, "Cold")
    assertEquals("count Cold Cold", editor.document.text)
  }

  @Test
  fun `an item chosen with several carets is put in at each`() {
    val editor = openJoined("Words.cs", "count Cold Co\nx Co")
    // Offset 18 is the end of "\nx Co", so both carets sit right after a "Co" prefix.
    EventQueue.invokeAndWait { editor.caretModel.moveToOffset(13); editor.caretModel.addCaret(18) }
    choose(editor, "Cold")
    assertEquals("count Cold Cold\nx Cold", editor.document.text)
    // Each caret ends after its own inserted word: 13 plus 2 gives 15; 18 plus 2 for the first
    // insertion plus 2 for its own gives 22.
    assertEquals(listOf(15, 22), editor.caretModel.allCarets.map { it.offset })
  }
}
