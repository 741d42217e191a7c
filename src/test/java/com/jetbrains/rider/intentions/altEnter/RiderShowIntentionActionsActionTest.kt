/*
 * Starts a full host and its backend on a one-project solution written to the sandbox, and waits
 * until the backend's shell model reports it is initialized. It then opens the solution and the
 * file and invokes ShowIntentionActions. Popups print to HostConsole, so the test reads the bulb
 * menu from that stream and chooses its first item by console command. It then waits for the popup
 * to close, for the backend's log line about Greeter, and for the finish event in idea.log.
 */
package com.jetbrains.rider.intentions.altEnter

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.ui.popup.PopupConsole
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rdclient.client.protocol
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

/** Alt+Enter in an editor, from the program's start: the backend's bulb menu is shown, and the item chosen runs on the backend. */
class RiderShowIntentionActionsActionTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `Alt+Enter shows the backend's bulb menu and the chosen item runs on the backend`() {
    // A path relative to the working directory, made absolute for the host.
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val root = sandbox.resolve("sln").toFile()
    // One project entry pointing at App\App.csproj.
    File(root, "App.sln").apply { parentFile.mkdirs() }.writeText("""
      Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "App", "App\App.csproj", "{11111111-1111-1111-1111-111111111111}"
      EndProject
    """.trimIndent())
    File(root, "App/App.csproj").apply { parentFile.mkdirs() }.writeText("<Project />")
    // One file with two types; the menu is expected to offer tracing for IGreeter as item 2 and
    // for Greeter as item 1.
    File(root, "App/Greeter.cs").writeText("namespace Demo { class Greeter { } interface IGreeter { } }")
    val console = ByteArrayOutputStream()
    // Popups are printed here, so the menu is read from this buffer.
    HostConsole.output = PrintStream(console, true)
    val out = ByteArrayOutputStream()
    val launcher = HostLauncher(PrintStream(out, true), unitTestMode = true)
    launcher.start(emptyList())
    try {
      // Expects exactly one protocol host.
      val host = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single()
      // Polls every 50 ms for up to 30 seconds; the failure message carries the host's output.
      val deadline = System.currentTimeMillis() + 30_000
      // A null or false value both keep the loop waiting.
      while (host.session.protocol.rdShellModel.initialized.valueOrNull != true) {
        check(System.currentTimeMillis() < deadline) { "the backend did not come up; output: $out" }
        Thread.sleep(50)
      }
      launcher.openProject(root.toPath().resolve("App.sln"))
      launcher.runCommand("open App/Greeter.cs")
      launcher.runCommand("action ShowIntentionActions")
      awaitTrue("the backend's bulb menu") { console.toString().contains("2. Trace Demo.IGreeter") }

      // Item 1 is the one whose run the backend log below reports for Demo.Greeter.
      launcher.runCommand("popup choose 1")
      awaitTrue("the menu closed") { PopupConsole.getCurrent() == null }
      awaitTrue("the item run on the backend") { "Alt+Enter: tracing is on for Demo.Greeter" in backendLog() }
      // Running the item also ends the menu's search session, which logs the finish event with
      // ITEM_EXECUTED.
      awaitTrue("the usage event") { "alt.enter.search.finished {finish_type=ITEM_EXECUTED" in sandbox.resolve("log/idea.log").toFile().readText() }
    }
    finally {
      launcher.quit()
    }
  }
}
