/*
 * Covers the profiling option in frontend.vmoptions both ways. In the first test a start that
 * finds JET_RUN_WITH_SNAPSHOT set runs the backend under the profiler; cancelling the profiling
 * progress from the command line must yield a Timeline snapshot folder and leave the option out of
 * the file. In the second the restart action writes the option and restarts, with the backend
 * ending on its own. Both tests share waitFor, which polls a condition every 50 ms for up to a
 * minute, and the out buffer that the console and the launcher write into.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.notification.Notification
import com.intellij.platform.ide.progress.RunningProgresses
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.ProtocolKeys
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path

/** A restart with the profiling option set: the backend runs under the profiler from its start until the user stops it. */
class BackendUnderProfileStartTest {
  @TempDir
  lateinit var sandbox: Path
  /**
   * One buffer per test instance; waitFor's failure message prints it whole.
   */
  private val out = ByteArrayOutputStream()

  /**
   * check throws an IllegalStateException once 60 seconds pass without the condition; a condition
   * that throws ends the wait at once with its own exception.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; output: $out" }
      Thread.sleep(50)
    }
  }

  @Test
  fun `the backend started under the profiler gives its snapshot when the profiling progress is cancelled`() {
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    val snapshots = sandbox.resolve("snapshots")
    // the profiling option as the restart action wrote it (and where snapshots go), applied by the start
    Files.createDirectories(sandbox.resolve("config"))
    // The snapshot folder goes through the same option prefix, so the snapshot lands inside this
    // test's sandbox.
    Files.writeString(sandbox.resolve("config/frontend.vmoptions"),
                      "-Xmx2g\n-Drider.backend.JET_RUN_WITH_SNAPSHOT=Timeline\n-Drider.backend.JET_SNAPSHOT_DIR=$snapshots\n")
    HostConsole.output = PrintStream(out, true)
    val launcher = HostLauncher(PrintStream(out, true))
    launcher.start(emptyList())
    val host = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single()
    // Waits until the shell model reports initialized; a value not yet set gives null, which
    // counts as not ready.
    waitFor("the backend's models") { host.session.protocol.rdShellModel.initialized.valueOrNull == true }
    // The solution file holds only the format header line.
    val solution = Files.createDirectories(sandbox.resolve("Solution")).resolve("Solution.sln")
    Files.writeString(solution, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    launcher.openProject(solution)

    // the descriptor's start-up activity shows the profiling progress; the user cancels it from the command line
    waitFor("the profiling progress") { RunningProgresses.titles().any { it.contains("rider.backend") } }
    // The cancel command names the progress by its title; the console's Cancelled line is checked
    // at once.
    launcher.runCommand("progress cancel Profiling rider.backend")
    assertTrue(out.toString().contains("Cancelled: Profiling rider.backend"), out.toString())
    waitFor("the snapshot") { Notification.getShown().any { it.content.startsWith("Snapshot captured: ") } }

    // The notification's text after the prefix is the snapshot's path; single fails if two such
    // notifications were shown.
    val shown = File(Notification.getShown().single { it.content.startsWith("Snapshot captured: ") }.content.removePrefix("Snapshot captured: "))
    // The path must be a folder directly in the configured snapshots folder whose name starts with
    // the kind, and it must hold exactly one file.
    assertTrue(shown.isDirectory && shown.parentFile == snapshots.toFile() && shown.name.startsWith("Timeline "), shown.toString())
    val snapshot = shown.listFiles()!!.single()
    assertTrue(snapshot.readText().contains("kind=Timeline"))
    // the next start does not profile again
    assertFalse(Files.readString(sandbox.resolve("config/frontend.vmoptions")).contains("JET_RUN_WITH_SNAPSHOT"))
    launcher.quit()
  }

  @Test
  fun `the restart action writes the profiling option and restarts, its backend asked to shut down first`() {
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    Files.createDirectories(sandbox.resolve("config"))
    Files.writeString(sandbox.resolve("config/frontend.vmoptions"), "-Xmx2g\n")
    HostConsole.output = PrintStream(out, true)
    val launcher = HostLauncher(PrintStream(out, true))
    launcher.start(emptyList())
    val host = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single()
    waitFor("the backend's models") { host.session.protocol.rdShellModel.initialized.valueOrNull == true }
    // The handle is taken before the restart so the process can be checked afterwards; get throws
    // if the pid is already gone.
    val backend = ProcessHandle.of(host.resharperProcess!!.backendPid).get()
    // control 1: the kind (disabled, Timeline, Sampling, Tracing)
    HostConsole.input = BufferedReader(StringReader("1 1\nok\n"))

    // Start time for the check that the backend was gone within 30 seconds.
    val started = System.currentTimeMillis()
    // runCommand must give false here, the value that ends the command loops in
    // BackendActionDialogsTest; the output must then show the restart request.
    assertFalse(launcher.runCommand("action RestartIdeWithAutoBackendProfiling"))

    assertTrue(out.toString().contains("Restart requested") && out.toString().contains("Sampling of {0=Disabled, 1=Timeline, 2=Sampling, 3=Tracing}"), out.toString())
    assertTrue(Files.readString(sandbox.resolve("config/frontend.vmoptions")).contains("-Drider.backend.JET_RUN_WITH_SNAPSHOT=Timeline"))
    // the backend ended on its own, not killed after the wait for it ran out
    assertTrue(System.currentTimeMillis() - started < 30_000 && !backend.isAlive, out.toString())
  }
}
