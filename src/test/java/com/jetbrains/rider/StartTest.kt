/*
 * Runs the whole start against a real backend process. The launcher starts the backend, and the
 * test waits for the shell model to be initialized over the wire. It then opens a one-project
 * solution written into the sandbox, and quits. The backend's own output log under system/log
 * shows it loading the project and receiving the shutdown request, and the process handle confirms
 * that it exited.
 */
package com.jetbrains.rider

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.ProtocolKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** The program's start as its launcher runs it, with the backend stand-in launched by the project's own code. */
class StartTest {
  @TempDir
  lateinit var sandbox: Path
  /**
   * Receives HostConsole and launcher output; its text goes into timeout messages.
   */
  private val out = ByteArrayOutputStream()

  @BeforeEach
  fun sandbox() {
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    HostConsole.output = PrintStream(out, true)
  }

  /**
   * Polls every 50 ms for up to 30 seconds and fails through check with the output so far.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; output: $out" }
      Thread.sleep(50)
    }
  }

  /**
   * Reads the first file in system/log whose name ends with -out.log, or an empty string if there
   * is none; use closes the listing stream, and Files.list throws if the folder does not exist.
   */
  private fun backendOut(): String =
    Files.list(sandbox.resolve("system/log")).use { s -> s.filter { it.toString().endsWith("-out.log") }.findFirst() }.map { Files.readString(it) }.orElse("")

  /**
   * Empty arguments, unlike 'update', make the launcher start the backend.
   */
  private fun startWithBackend(): HostLauncher = HostLauncher(PrintStream(out, true)).apply { start(emptyList()) }

  @Test
  fun `the backend is launched, connects, and ends when the program quits`() {
    val launcher = startWithBackend()
    val manager = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!
    val host = manager.protocolHosts.single()
    // ProcessHandle.of returns an empty Optional when no process has that pid, and get then
    // throws.
    val backend = ProcessHandle.of(host.resharperProcess!!.backendPid).get()
    assertTrue(backend.isAlive)
    // The host's session is the single frontend session registered with the application.
    assertEquals(host.session, ClientSessionsManager.getAppSessions(ClientKind.FRONTEND).single())
    // the backend sets the shell model's initialized flag once its side is bound: the wire works both ways
    waitFor("the backend's models") { host.session.protocol.rdShellModel.initialized.valueOrNull == true }

    val solution = Files.createDirectories(sandbox.resolve("Solution")).resolve("Solution.sln")
    // One project, App, referenced by relative path from the solution.
    Files.writeString(solution, "Microsoft Visual Studio Solution File, Format Version 12.00\n" +
      "Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"App\", \"App\\App.csproj\", \"{6F8B7A61-2B1E-4A5C-9C1D-1B2F3A4B5C61}\"\nEndProject\n")
    Files.createDirectories(solution.resolveSibling("App"))
    Files.writeString(solution.resolveSibling("App/App.csproj"), "<Project Sdk=\"Microsoft.NET.Sdk\"/>")
    Files.writeString(solution.resolveSibling("App/Program.cs"), "class Program {}")
    val project = launcher.openProject(solution)
    // The opened project is the only open one.
    assertEquals(listOf(project), ProjectManager.getInstance().openProjects.toList())
    // the solution went to the backend, which read its project from disk
    waitFor("the backend to load the solution") { backendOut().contains("loaded: App (") }

    launcher.quit()
    // onExit completes when the process ends; get waits at most 30 seconds and throws
    // TimeoutException otherwise.
    assertTrue(backend.onExit().get(30, TimeUnit.SECONDS).let { !it.isAlive })
    // The log shows that the exit followed the front end's request.
    assertTrue(backendOut().contains("the front end asked for shutdown"))
  }
}
