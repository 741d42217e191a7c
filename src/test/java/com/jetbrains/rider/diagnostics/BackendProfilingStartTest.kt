/*
 * Drives backend profiling through the user's actions, with a real backend started as at launch.
 * The sampling start action attaches the profiler, which registers the stop action, and the start
 * action is disabled while profiling runs. Stopping writes a snapshot under user.home. Its single
 * file records the profiling kind and the backend's process id, and a notification gives its path.
 * The memory profiling action then takes a snapshot right away. Steps must run in this order,
 * because the stop action exists only after the start.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.ActionManager
import com.jetbrains.rider.protocol.ProtocolKeys
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path
import java.util.zip.ZipFile

/** Profiling the backend that the program started, from the actions a user runs. */
class BackendProfilingStartTest {
  @TempDir
  lateinit var sandbox: Path
  private val out = ByteArrayOutputStream()

  /**
   * Polls every 50 ms for up to 60 seconds and fails with the captured output if the condition is
   * still false.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; output: $out" }
      Thread.sleep(50)
    }
  }

  @Test
  fun `the backend is profiled from the start action until the stop action, and the snapshot is shown`() {
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    // user.home is moved into the temporary directory, so snapshots are written there.
    System.setProperty("user.home", sandbox.resolve("user").toString())
    HostConsole.output = PrintStream(out, true)
    val launcher = HostLauncher(PrintStream(out, true))
    launcher.start(emptyList())
    val host = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single()
    // Recorded so the snapshot can be matched to this backend process.
    val backendPid = host.resharperProcess!!.backendPid

    launcher.runAction("StartSamplingProfilingAction")
    // The stop action is only registered once the profiler is attached.
    waitFor("the profiler to attach") { ActionManager.getInstance().getAction("RiderStopProfiling") != null }
    // Running start again while profiling prints the action as disabled.
    launcher.runAction("StartSamplingProfilingAction")
    assertTrue(out.toString().contains("Action StartSamplingProfilingAction: 'Start Backend Sampling Profiling' enabled=false"), out.toString())

    launcher.runAction("RiderStopProfiling")
    waitFor("the snapshot") { Notification.getShown().any { it.content.startsWith("Snapshot captured: ") } }
    // The notification's content is the prefix followed by the snapshot's path.
    val snapshot = File(Notification.getShown().single { it.content.startsWith("Snapshot captured: ") }.content.removePrefix("Snapshot captured: "))
    assertTrue(snapshot.startsWith(sandbox.resolve("user/RiderSnapshots").toFile()), snapshot.toString())
    // The snapshot is a zip archive; its one non-directory entry is read as text.
    val text = ZipFile(snapshot).use { zip -> zip.getInputStream(zip.entries().asSequence().single { !it.isDirectory }).reader().readText() }
    assertTrue(text.contains("kind=Sampling") && text.contains("pid=$backendPid"), text)

    // a memory snapshot is taken at once, with the memory profiler
    launcher.runAction("StartMemoryProfilingAction")
    // No stop step is needed, because the memory snapshot is taken as soon as the action runs.
    waitFor("the memory snapshot") { Notification.getShown().any { it.content.contains(" Memory ") } }
    launcher.quit()
  }
}
