/*
 * Both tests start a host with sandboxed paths, open a ProtocolPair and get the
 * InterruptibleBackendActionHost of an app session made on the pair's front side.
 * showLongExecutionTooltip takes a lifetime for the running action, an editor, the hint text and
 * an interrupt callback. The first test waits for the hint and sends Esc through the editor action
 * manager's handler, on the event thread. It checks that the callback ran instead of the editor's
 * own handler, then that a second Esc, once nothing is running, reaches that handler. The second
 * test ends the action at once and checks that no hint ever appears.
 */
package com.jetbrains.rider.actions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.actionSystem.EditorActionManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import javax.swing.SwingUtilities

/** Esc, through the handler the descriptor wraps around the editor's own, interrupts a long backend action. */
class InterruptibleBackendActionTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `Esc interrupts the running backend action once its hint shows, and otherwise does what it did`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    // Console output is captured here, unlike the launcher's output below; the shown hint is
    // expected in it with a "[hint] " prefix.
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    ProtocolPair().use { pair ->
      val session = createAppSession(ClientId("backend"), launcher.application, pair.front).apply { registerComponents() }
      // Only this test registers the session with the sessions manager for the application.
      ClientSessionsManager.getInstance().registerSession(launcher.application, session)
      var escapesToEditor = 0
      // Counts every Esc that reaches the editor's own handler. It is installed before the handler
      // is read back below, so `escape` is what the manager returns for "EditorEscape" after this
      // handler is set.
      EditorActionManager.getInstance().setActionHandler("EditorEscape", object : EditorActionHandler() {
        override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
          escapesToEditor++
        }
      })
      val escape = EditorActionManager.getInstance().getActionHandler("EditorEscape")
      val editor = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument("class C {}"))
      val context = DataContext { null }
      val host = InterruptibleBackendActionHost.getInstance(session)

      // The lifetime plays the running backend action; the callback ends it, so after an
      // interruption the host no longer has an interruptible action.
      val action = LifetimeDefinition()
      var interrupted = 0
      host.showLongExecutionTooltip(action, editor, "Press Esc to cancel") { interrupted++; action.terminate() }
      // The hint appears only after a delay, so this polls the hint manager for the text.
      awaitTrue("the hint of the running action") { HintManager.getInstance().hints.any { it.text == "Press Esc to cancel" } }

      // The first Esc runs the callback once, never reaches the editor's handler, and hides the
      // hint.
      SwingUtilities.invokeAndWait { escape.execute(editor, null, context) }
      assertEquals(1, interrupted)
      assertEquals(0, escapesToEditor)
      assertTrue(HintManager.getInstance().hints.isEmpty())
      assertTrue(out.toString().contains("[hint] Press Esc to cancel"))

      // Both the check and the second Esc run on the event thread. The action ended in the
      // callback, so this Esc must pass through to the counting handler.
      SwingUtilities.invokeAndWait {
        assertTrue(!host.hasInterruptibleAction())
        escape.execute(editor, null, context)
      }
      // The callback still ran only once, and the editor got exactly one Esc.
      assertEquals(1, interrupted)
      assertEquals(1, escapesToEditor)
    }
  }

  @Test
  fun `an action that ends before its hint is due shows none and leaves Esc alone`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    ProtocolPair().use { pair ->
      val session = createAppSession(ClientId("backend"), launcher.application, pair.front).apply { registerComponents() }
      val host = InterruptibleBackendActionHost.getInstance(session)
      val editor = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument(""))
      val action = LifetimeDefinition()
      // The callback is empty because this test never presses Esc.
      host.showLongExecutionTooltip(action, editor, "Slow") {}
      // The action ends right after it is registered, before a hint could be due.
      action.terminate()
      // Waits 400 ms, giving any hint that was still pending time to appear before the checks.
      Thread.sleep(400)
      SwingUtilities.invokeAndWait { assertTrue(!host.hasInterruptibleAction()) }
      assertTrue(HintManager.getInstance().hints.isEmpty())
    }
  }
}
