/*
 * Two tests drive an editor joined to the backend through caret moves and typed keys. They read
 * the editor's completionSession property to see when the heuristics start a session, keep it or
 * end it. The first test runs every step through act, which runs the step on the UI thread and
 * then flushes the host's session queue. The second test calls the typed-action handler directly.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.editor.EditorModificationUtil
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rdclient.document.textControlModel
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.awt.EventQueue

/** The registered heuristics start and end an editor's backend sessions ahead of completion as the caret moves and keys are typed. */
class CompletionSessionHeuristicsTest : JoinedEditorTestBase() {
  @Test
  fun `a letter typed keeps the session until no lookup shows, a dot or a caret jump starts a new one there`() {
    val editor = openJoined("Words.cs", "alpha al")
    val sessions = editor.textControlModel!!.completionModel.completionSession
    val host = PreemptiveCompletionHost.getInstance(project)
    // Flushing inside the same UI-thread call means each check sees the session change that this
    // step caused, not one still waiting in the host's queue.
    fun act(action: () -> Unit) = EventQueue.invokeAndWait { action(); host.flushSessionQueue() }
    fun type(text: String) = act { WriteCommandAction.runWriteCommandAction(project) { EditorModificationUtil.insertStringAtCaret(editor, text, false, true) } }
    fun awaitSession(prefix: String, offset: Int) =
      awaitTrue("a session after '$prefix' at $offset, answered") {
        // Both conditions are needed: the parameters show where the session was started, and the
        // Completed state shows that the backend has answered it.
        sessions.value?.parameters?.let { it.prefix == prefix && it.offset == offset } == true && getCompletionStateData(editor).state.value == CompletionSessionState.Completed
      }

    // Offset 8 is the end of "alpha al", so the session's prefix is the two letters "al" before
    // it.
    act { editor.caretModel.moveToOffset(8) }
    awaitSession("al", 8)
    val first = sessions.value
    type("p")
    // assertSame, not equality: typing a letter must keep the very same session object.
    assertSame(first, sessions.value)
    type(".")
    // After "p" and "." the text is "alpha alp.", so the new session sits at offset 10 with an
    // empty prefix after the dot.
    awaitSession("", 10)
    // the completion the backend opens by itself after the dot, closed by the user
    awaitTrue("the automatic lookup") { LookupManager.getActiveLookup(editor) != null }
    act { LookupManager.getActiveLookup(editor)!!.hideLookup(true) }
    // Offset 2 lies inside "alpha", right after "al", which gives the prefix "al" there.
    act { editor.caretModel.moveToOffset(2) }
    awaitSession("al", 2)
    type("p")
    awaitTrue("the session ended a second after typing, no lookup shown") { sessions.value == null }
  }

  @Test
  fun `a key typed where no session runs starts one at the caret before the key goes in`() {
    val editor = openJoined("Words.cs", "alpha al")
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).build()
    EventQueue.invokeAndWait { TypedAction.getInstance().getHandler().execute(editor, 'x', context) }
    // The caret was never moved, so offset 0 shows that the session was started where the caret
    // stood before 'x' went in.
    assertEquals(0, editor.textControlModel!!.completionModel.completionSession.value?.parameters?.offset)
  }
}
