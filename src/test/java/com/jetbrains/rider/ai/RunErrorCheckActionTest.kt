package com.jetbrains.rider.ai

import com.intellij.idea.HostLauncher
import com.jetbrains.rd.backend.Backend
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.protocolManager
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** The error check action run by its id on the open editor's file logs the backend stand-in's errors of it. */
class RunErrorCheckActionTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(60)
  fun `the action logs the syntax errors of the file and that it has no semantic ones`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    System.setProperty("rider.disable.resharper.backend", "true")
    val app = Files.createDirectories(sandbox.resolve("sln/App"))
    Files.writeString(sandbox.resolve("sln/App.sln"), "Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"App\", \"App\\App.csproj\", \"{6F8B7A61-2B1E-4A5C-9C1D-1B2F3A4B5C61}\"\nEndProject\n")
    Files.writeString(app.resolve("App.csproj"), "<Project />")
    // Two braces open and one closes, so exactly one syntax error is expected, reported as "'{'
    // not closed".
    Files.writeString(app.resolve("Broken.cs"), "class A {\n  void M() {\n}\n")
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(emptyList())
    // single() requires exactly one protocol host. The Backend connects to the port of that host's
    // real wire.
    val backend = Backend((launcher.application.protocolManager.protocolHosts.single() as ProtocolHostWithBackend).wire.realWire.port).apply { start() }
    try {
      launcher.openProject(sandbox.resolve("sln/App.sln"))
      launcher.openFile("App/Broken.cs")
      launcher.runAction("RunErrorCheckAction")
      val log = sandbox.resolve("log/idea.log")
      // Polls the log until the semantic line appears. The syntax line is then checked once,
      // without waiting, with the whole log as the failure message.
      awaitTrue("the errors logged") { Files.readString(log).contains("Semantic errors in Broken.cs (0)") }
      assertTrue(Files.readString(log).contains("Syntax errors in Broken.cs (1): '{' not closed"), Files.readString(log))
    }
    finally {
      launcher.quit()
      // Quitting comes first; the backend is then ended with code 0 and a reason.
      backend.end(0, "test over")
    }
  }
}
