/*
 * Starts the launcher in update mode with unit test mode on, so no backend is launched, and stands
 * in for the backend with a ProtocolPair. The first test puts a group into the back side's
 * riderActionGroupModel and reads it from RiderActionsHost once it has crossed the wire. It then
 * registers the group's shortcuts on a panel. The second test converts backend shortcut strings
 * with RemoteShortcutModelTransformer.
 */
package com.jetbrains.rider.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.jetbrains.rd.ide.model.ActionDescriptionActionGroup
import com.jetbrains.rd.ide.model.ActionDescriptionModel
import com.jetbrains.rd.ide.model.RiderBackendKeyboardShortcutModel
import com.jetbrains.rd.ide.model.riderActionGroupModel
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.rdclient.actions.base.BackendAction
import com.jetbrains.rdclient.actions.cwm.RemoteShortcutModelTransformer
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import javax.swing.JPanel
import javax.swing.KeyStroke

/** Action groups the backend declares reach the front end through the listener the descriptor registers. */
class BackendActionGroupsTest {
  @TempDir
  lateinit var sandbox: Path

  /**
   * Sandboxes config, system and log, discards console output, and starts in update mode; each
   * test calls it first.
   */
  private fun start(): HostLauncher {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val out = PrintStream(ByteArrayOutputStream(), true)
    HostConsole.output = out
    return HostLauncher(out, unitTestMode = true).apply { start(listOf("update")) }
  }

  @Test
  fun `a group declared by the backend gives its actions their shortcuts within a component`() {
    val launcher = start()
    // use closes the pair, ending the lifetime that the listener manager and the shortcut
    // registration below depend on.
    ProtocolPair().use { pair ->
      val session = createAppSession(ClientId("backend"), launcher.application, pair.front)
      // Created on the pair's lifetime over the front protocol; it carries the backend's groups to
      // RiderActionsHost.
      ProtocolExtListenerManager(pair.lifetime, session, pair.front, "test")
      val backendModel = pair.back.riderActionGroupModel
      // A plain action, a nested group whose action has a two-stroke shortcut, and an action with
      // an empty shortcut.
      val group = ActionDescriptionActionGroup("UnitTests", listOf(
        ActionDescriptionModel("UnitTestRunAll", "Run All", "Ctrl+Shift+K"),
        ActionDescriptionActionGroup("Nested", listOf(ActionDescriptionModel("UnitTestStop", "Stop", "Ctrl+K,S"))),
        ActionDescriptionModel("UnitTestNoShortcut", "Nothing", "")))
      // Written from the back scheduler's thread, the thread the back protocol runs on.
      pair.back.scheduler.queue { backendModel.transferredActionGroups["UnitTests"] = group }

      val host = RiderActionsHost.getInstance()
      // The group arrives asynchronously; poll until the front end has it.
      awaitTrue("the group on the front end") { host.protocolModels["UnitTests"] != null }
      // It arrives equal to what was sent, nested group included.
      assertEquals(group, host.protocolModels["UnitTests"])

      val panel = JPanel()
      // Puts one action per shortcut, nested ones included, into the panel's ACTIONS_KEY client
      // property for as long as pair.lifetime lasts.
      host.registerActionShortcutsFor(pair.lifetime, "UnitTests", panel)
      @Suppress("UNCHECKED_CAST")
      val registered = (panel.getClientProperty(AnAction.ACTIONS_KEY) as List<AnAction>).map {
        (it as BackendAction).backendActionId to it.shortcutSet.shortcuts.single()
      }
      // UnitTestNoShortcut is absent because an empty shortcut yields no action; Ctrl+K,S becomes
      // a first and a second keystroke.
      assertEquals(listOf(
        "UnitTestRunAll" to KeyboardShortcut(KeyStroke.getKeyStroke("control shift K"), null),
        "UnitTestStop" to KeyboardShortcut(KeyStroke.getKeyStroke("control K"), KeyStroke.getKeyStroke("S"))), registered)
    }
  }

  @Test
  fun `a backend shortcut model is turned into a host shortcut by the registered transformer`() {
    // Only the start is needed here: it registers the transformer used below.
    start()
    // Ctrl+Alt+Insert maps to control alt INSERT, with no second stroke.
    assertEquals(KeyboardShortcut(KeyStroke.getKeyStroke("control alt INSERT"), null),
                 RemoteShortcutModelTransformer.transform(RiderBackendKeyboardShortcutModel("Ctrl+Alt+Insert")))
    // the plus of the numeric keypad is a key, not a separator
    assertEquals(KeyboardShortcut(KeyStroke.getKeyStroke("control ADD"), null),
                 RemoteShortcutModelTransformer.transform(RiderBackendKeyboardShortcutModel("Ctrl+Num +")))
    // The symbols ⌘, ⇧ and ⌦ map to meta, shift and DELETE.
    assertEquals(KeyboardShortcut(KeyStroke.getKeyStroke("meta shift DELETE"), null),
                 RemoteShortcutModelTransformer.transform(RiderBackendKeyboardShortcutModel("⌘⇧⌦")))
    // A blank string gives no shortcut at all.
    assertNull(RemoteShortcutModelTransformer.transform(RiderBackendKeyboardShortcutModel(" ")))
  }
}
