/*
 * One test drives FrontendCompletionHost on a joined editor and reads both the completionSession
 * property and the editor's completion state data. A latch blocks the front end's background
 * protocol scheduler, so the first session's answer is handled only after a SMART request has
 * replaced that session. This shows that late items are not taken in. Terminating afterwards must
 * clear the session, the state and the items.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.CompletionType
import com.jetbrains.rd.ide.model.SessionState
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rdclient.document.textControlModel
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.util.concurrent.CountDownLatch

/** The registered completion host's backend sessions of an editor: started, restarted and terminated. */
class CompletionSessionsTest : JoinedEditorTestBase() {
  @Test
  fun `a restarted session drops the items its predecessor sent late, and a terminated one is cleared`() {
    val editor = openJoined("Words.cs", "alpha beta")
    val host = FrontendCompletionHost.getInstance(project)
    val data = getCompletionStateData(editor)
    val sessions = editor.textControlModel!!.completionModel.completionSession
    // the front end's background protocol thread is held, so the first session's answer waits there
    val held = CountDownLatch(1)
    (pair.front.scheduler as IRdDispatcher).backgroundScheduler.queue { held.await() }
    EventQueue.invokeAndWait { host.ensureCompletionIsRunning(editor, CompletionType.BASIC, 1) }
    val first = sessions.value!!
    // FullItemsPrepared only shows that the backend has answered; the answer's items are still
    // queued behind the held latch.
    awaitTrue("the first session's answer") { first.session.lastSessionState == SessionState.FullItemsPrepared }
    // another kind of completion asked for restarts the session
    EventQueue.invokeAndWait { host.ensureCompletionIsRunning(editor, CompletionType.SMART, 1) }
    // Releasing the latch only after the restart lets the stale answer arrive while the second
    // session is current.
    held.countDown()
    awaitTrue("the second session's items") { data.state.value == CompletionSessionState.Completed }
    // Exactly these two words, in this order, means that the first session's late items were not
    // added on top.
    assertEquals(listOf("alpha", "beta"), data.allLookupItems.map { it.lookupString })

    EventQueue.invokeAndWait { host.terminateCurrentCompletion(editor, "test") }
    assertNull(sessions.value)
    // Terminating resets the state to Inactive as well as clearing the session property and the
    // item list.
    assertEquals(CompletionSessionState.Inactive, data.state.value)
    assertEquals(0, data.allLookupItems.size)
  }
}
