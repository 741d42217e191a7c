/*
 * Starts the host with the "update" argument, pairs a front and a back protocol in-process, and
 * registers an application client session on the front. The message-box listener is found through
 * the extension point entry the descriptor declares, instantiated by the application, and handed
 * the front's message box model. The back side then calls messageBox synchronously twice. With the
 * scripted console answers, the test expects NO for the yes/no/cancel box and OK for the OK box,
 * and the first box's title and text in the output.
 */
package com.jetbrains.rider.services

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.rider.model.messageBox.RdMessageBoxIconType
import com.jetbrains.rider.model.messageBox.RdMessageBoxModel
import com.jetbrains.rider.model.messageBox.RdMessageBoxResponse
import com.jetbrains.rider.model.messageBox.RdMessageBoxType
import com.jetbrains.rider.model.messageBox.messageBoxModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Path

class RiderMessageBoxHostTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(60)
  fun `a message box the backend asks for is shown, and the button the user chooses goes back`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val shown = ByteArrayOutputStream()
    HostConsole.output = PrintStream(shown, true)
    // the user's answers: the second button (No), then the first (OK)
    HostConsole.input = BufferedReader(StringReader("2\n1\n"))
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(listOf("update"))
    try {
      ProtocolPair().use { pair ->
        val appSession = createAppSession(ClientId("backend"), launcher.application, pair.front).apply { registerComponents() }
        ClientSessionsManager.getInstance().registerSession(launcher.application, appSession)
        // the listener as the descriptor registers it, told of the session's root model
        val entry = ExtensionsAreaImpl.of(launcher.application).entries("com.intellij.rdclient.rootExtListener")
          .single { it.attributes["implementation"] == RiderMessageBoxModelListener::class.java.name }
        // The listener is built from the class name in the entry, so the test fails if the
        // declared class cannot be loaded or is of another type.
        val listener = launcher.application.instantiate(Class.forName(entry.attributes["implementation"])) as RiderMessageBoxModelListener
        listener.extensionCreated(pair.lifetime, appSession, pair.front.messageBoxModel)

        val call = pair.back.messageBoxModel.messageBox
        // sync blocks until the front answers, so the scripted answer must already be waiting in
        // the console input. Choice 2 of a yes/no/cancel box is expected to come back as NO.
        assertEquals(RdMessageBoxResponse.NO,
                     call.sync(RdMessageBoxModel("Reload", "The file changed on disk. Reload it?", RdMessageBoxType.YESNOCANCEL, RdMessageBoxIconType.Warning)))
        assertTrue(shown.toString().contains("[Reload] The file changed on disk. Reload it?"), shown.toString())
        assertEquals(RdMessageBoxResponse.OK,
                     call.sync(RdMessageBoxModel("Build", "Build finished", RdMessageBoxType.OK, RdMessageBoxIconType.Info)))
      }
    }
    finally {
      // The input is reset to empty so that unread answers cannot reach later tests.
      HostConsole.input = BufferedReader(StringReader(""))
      HostConsole.output = System.out
      launcher.quit()
    }
  }
}
