package com.jetbrains.rider.utils

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.ide.CopyPasteManager
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.servicesUtils
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.datatransfer.DataFlavor
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

class ServicesUtilsHostTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the backend puts text on the clipboard, learns the reveal action's name and has a file revealed`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val shown = ByteArrayOutputStream()
    HostConsole.output = PrintStream(shown, true)
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(listOf("update"))
    try {
      ProtocolPair().use { pair ->
        val appSession = createAppSession(ClientId("backend"), launcher.application, pair.front).apply { registerComponents() }
        ClientSessionsManager.getInstance().registerSession(launcher.application, appSession)
        val entry = ExtensionsAreaImpl.of(launcher.application).entries("com.intellij.rdclient.rootExtListener")
          .single { it.attributes["implementation"] == ServicesUtilsHost::class.java.name }
        val listener = launcher.application.instantiate(Class.forName(entry.attributes["implementation"])) as ServicesUtilsHost
        pair.front.scheduler.invokeOrQueue { listener.extensionCreated(pair.lifetime, appSession, pair.front.servicesUtils) }

        val back = pair.back.servicesUtils
        awaitTrue("the action name on the backend") { back.locateActionName.valueOrNull == "Reveal in File Manager" }
        pair.back.scheduler.invokeOrQueue { back.setTextToClipboard.fire("C:\\Work\\App.csproj") }
        awaitTrue("the text on the clipboard") { CopyPasteManager.getInstance().contents?.getTransferData(DataFlavor.stringFlavor) == "C:\\Work\\App.csproj" }
        val file = sandbox.resolve("App.cs").toAbsolutePath()
        pair.back.scheduler.invokeOrQueue { back.locateFile.fire(file.toString()) }
        awaitTrue("the file revealed") { shown.toString().contains("Open file: $file") }
      }
    }
    finally {
      HostConsole.output = System.out
      launcher.quit()
    }
  }
}
