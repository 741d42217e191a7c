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
  private val out = ByteArrayOutputStream()

  @BeforeEach
  fun sandbox() {
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    HostConsole.output = PrintStream(out, true)
  }

  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; output: $out" }
      Thread.sleep(50)
    }
  }

  private fun startWithBackend(): HostLauncher = HostLauncher(PrintStream(out, true)).apply { start(emptyList()) }

  @Test
  fun `the backend is launched, connects, and ends when the program quits`() {
    val launcher = startWithBackend()
    val manager = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!
    val host = manager.protocolHosts.single()
    val backend = ProcessHandle.of(host.resharperProcess!!.backendPid).get()
    assertTrue(backend.isAlive)
    assertEquals(host.session, ClientSessionsManager.getAppSessions(ClientKind.FRONTEND).single())
    // the backend sets the shell model's initialized flag once its side is bound: the wire works both ways
    waitFor("the backend's models") { host.session.protocol.rdShellModel.initialized.valueOrNull == true }

    val solution = Files.createDirectories(sandbox.resolve("Solution")).resolve("Solution.sln")
    Files.writeString(solution, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    val project = launcher.openProject(solution)
    assertEquals(listOf(project), ProjectManager.getInstance().openProjects.toList())

    launcher.quit()
    assertTrue(backend.onExit().get(30, TimeUnit.SECONDS).let { !it.isAlive })
    assertTrue(Files.readString(sandbox.resolve("system/log").let { dir -> Files.list(dir).use { s -> s.filter { it.toString().endsWith("-out.log") }.findFirst().get() } })
                 .contains("the front end asked for shutdown"))
  }
}
