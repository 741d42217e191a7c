/*
 * Starts the host launcher with its config and system folders in a temp sandbox and waits for the
 * backend's shell model to be initialized. It then kills the backend process by its pid. The
 * console output and the sandbox's idea.log show the crash reported, the critical failure dialog
 * printed, and the queued console answer opening the support page with a description query.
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

/** A backend that ends unasked, with the program's own crash handling (its process listener and the critical failure dialog). */
class BackendCrashTest {
  @TempDir
  lateinit var sandbox: Path
  /**
   * Collects everything the launcher and HostConsole print; waitFor puts it into its timeout
   * message.
   */
  private val out = ByteArrayOutputStream()

  @BeforeEach
  fun sandbox() {
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    // Console dialogs print here, so their text can be waited for in out.
    HostConsole.output = PrintStream(out, true)
  }

  /**
   * Polls every 50 ms for up to 30 seconds; on timeout, check throws IllegalStateException with
   * the output so far.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; output: $out" }
      Thread.sleep(50)
    }
  }

  @Test
  fun `a backend that dies unasked is reported and the critical failure dialog is shown, its Contact support opening the page the setting names`() {
    // The page the test expects below begins with this value.
    System.setProperty("idea.support.url", "http://localhost/support")
    // the third button, "Contact support"
    HostConsole.input = BufferedReader(StringReader("3\n"))
    val launcher = HostLauncher(PrintStream(out, true)).apply { start(emptyList()) }
    // single() fails the test if the launcher made no protocol host or more than one.
    val host = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single()
    waitFor("the backend's models") { host.session.protocol.rdShellModel.initialized.valueOrNull == true }

    // The process is killed from outside, not through the launcher, so the exit is unasked; get()
    // throws if no process has that pid.
    ProcessHandle.of(host.resharperProcess!!.backendPid).get().destroyForcibly()

    waitFor("the critical failure dialog") { out.toString().contains("Critical failure has occurred") }
    val log = Files.readString(sandbox.resolve("system/log/idea.log"))
    // The log text is the failure message, so a miss shows the whole log.
    assertTrue(log.contains("has unexpectedly exited"), log)
    // The description query is appended to the configured page.
    waitFor("the support page") { out.toString().contains("Open in browser: http://localhost/support?description=") }
    launcher.quit()
  }
}
