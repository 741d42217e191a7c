/*
 * Runs the full host from its start and checks that the popup the backend raises is shown and that
 * choosing one of its items runs on the backend. The test writes a one-project solution and waits
 * for the backend shell to report that it is initialized. It then drives the host with text
 * commands: open the solution and a file, run an action, wait for the printed popup, and choose
 * its second item. Success is read from two places: the console buffer the popup prints to, and
 * the backend's log.
 */
package com.jetbrains.rider.services.popups

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.ui.popup.PopupConsole
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.backendLog
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.ProtocolKeys
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path

/** A popup the backend puts in the popup interaction model, from the program's start: shown, and the item chosen runs on the backend. */
class RiderPopupModelHostTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `the backend's popup is shown and the second item chosen runs on the backend`() {
    // The home path is resolved against the working directory, so stubs/home must exist relative
    // to where the test runs.
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    listOf("config", "system", "log").forEach { System.setProperty("idea.$it.path", sandbox.resolve(it).toString()) }
    val root = sandbox.resolve("sln").toFile()
    // The .sln points at App\App.csproj, which the next line creates; Greeter.cs supplies the type
    // names the popup lists.
    File(root, "App.sln").apply { parentFile.mkdirs() }.writeText("Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"App\", \"App\\App.csproj\", \"{11111111-1111-1111-1111-111111111111}\"\nEndProject\n")
    File(root, "App/App.csproj").apply { parentFile.mkdirs() }.writeText("<Project />")
    File(root, "App/Greeter.cs").writeText("namespace Demo { class Greeter { } interface IGreeter { } }")
    val console = ByteArrayOutputStream()
    HostConsole.output = PrintStream(console, true)
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(emptyList()) }
    try {
      // single() throws unless exactly one protocol host exists at this point.
      val shell = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single().session.protocol.rdShellModel
      awaitTrue("the backend up") { shell.initialized.valueOrNull == true }
      launcher.openProject(root.toPath().resolve("App.sln"))
      launcher.runCommand("open App/Greeter.cs")
      launcher.runCommand("action RiderLoggerTraceThis")
      awaitTrue("the backend's popup") { console.toString().contains("2. Demo.IGreeter") }
      launcher.runCommand("popup choose 2")
      // The popup must close before the backend's log is polled for the trace line.
      awaitTrue("the popup closed") { PopupConsole.getCurrent() == null }
      awaitTrue("the item run on the backend") { "tracing is on for Demo.IGreeter" in backendLog() }
    }
    finally {
      launcher.quit()
    }
  }
}
