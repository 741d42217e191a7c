/*
 * Works the profiling dialogs through console input against a launcher on stubs/home.
 * startWithSolution sets the paths, starts the launcher, waits for the shell model and may open a
 * solution; profileASleeper registers a sleeping process, picks it in
 * StartDotnetSelfProfilingAction's dialog, runs the per-pid stop action and reads the saved path
 * from the notifications through snapshots. The other tests check that the debugger worker's
 * profiling choice is kept or cleared, and that the backend's troubleshooting section comes from
 * the running backend.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.ide.troubleshooting.CompositeGeneralTroubleInfoCollector
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.ActionManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfiler.SnapshotKind
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfilerRunner
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfilingProcesses
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.ProtocolKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path

/** The profiling dialogs, and the backend's troubleshooting section with a backend started as at the program's start. */
class ProfilingDialogsTest {
  @TempDir
  lateinit var sandbox: Path
  /**
   * Shared by the console, the launcher and waitFor's failure message.
   */
  private val out = ByteArrayOutputStream()

  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; output: $out" }
      Thread.sleep(50)
    }
  }

  /**
   * The system paths are set before the launcher exists; with openSolution false it returns once
   * the shell model is ready, otherwise after opening a solution file that holds only the header
   * line.
   */
  private fun startWithSolution(openSolution: Boolean = true): HostLauncher {
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    HostConsole.output = PrintStream(out, true)
    val launcher = HostLauncher(PrintStream(out, true))
    launcher.start(emptyList())
    val host = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single()
    waitFor("the backend's models") { host.session.protocol.rdShellModel.initialized.valueOrNull == true }
    if (!openSolution) return launcher
    val solution = Files.createDirectories(sandbox.resolve("Solution")).resolve("Solution.sln")
    Files.writeString(solution, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    launcher.openProject(solution)
    return launcher
  }

  /** The paths of the snapshots the notifications have reported so far. */
  private fun snapshots() =
    Notification.getShown().map { it.content }.filter { it.startsWith("Snapshot captured: ") }.map { it.removePrefix("Snapshot captured: ") }

  /**
   * Profiles a sleeping process, chosen in the profiling dialog after [choices], then stops it with its stop action and gives
   * the path of the snapshot saved; the launcher is quit at the end.
   */
  private fun profileASleeper(launcher: HostLauncher, choices: String): String {
    // Sleeps two minutes, longer than any wait here.
    val sleeper = ProcessBuilder("sleep", "120").start()
    // The process is registered in DotnetSelfProfilingProcesses under this lifetime, which finally
    // terminates.
    val registration = LifetimeDefinition()
    try {
      val pid = sleeper.pid().toInt()
      DotnetSelfProfilingProcesses.add(registration, "Sleeper", pid)
      // The index is counted among the registered processes not already under profiling;
      // indexOfFirst gives -1 if the pid isn't there.
      val index = DotnetSelfProfilingProcesses.processes.filter { !DotnetSelfProfilerRunner.isUnderProfiling(it.pid) }.indexOfFirst { it.pid == pid }
      // control 2: the process
      HostConsole.input = BufferedReader(StringReader("${choices}2 $index\nok\n"))
      launcher.runAction("StartDotnetSelfProfilingAction")
      // The stop action's id ends with the pid, so each profiled process has its own.
      waitFor("the stop action") { ActionManager.getInstance().getAction("StopDotnetSelfProfilingAction$pid") != null }
      assertTrue(DotnetSelfProfilerRunner.isUnderProfiling(pid))

      // Counted before the stop so a snapshot reported earlier doesn't end the wait.
      val snapshotsBefore = snapshots().size
      launcher.runAction("StopDotnetSelfProfilingAction$pid")
      waitFor("the snapshot") { snapshots().size > snapshotsBefore }
      assertTrue(ActionManager.getInstance().getAction("StopDotnetSelfProfilingAction$pid") == null)
      // The newest report is the one this stop produced.
      return snapshots().last()
    }
    finally {
      // finally runs on success and on failure, so the sleeper is killed and the launcher quit
      // either way; callers don't quit it again.
      registration.terminate()
      sleeper.destroy()
      launcher.quit()
    }
  }

  @Test
  fun `the dialog starts profiling the process chosen, whose stop action saves the snapshot`() {
    // control 1: the kind (Sampling, Timeline, Memory)
    val snapshot = profileASleeper(startWithSolution(), "1 1\n")
    // The path must name the process, end in .zip and exist on disk.
    assertTrue(snapshot.contains("Sleeper") && snapshot.endsWith(".zip") && Files.exists(Path.of(snapshot)), snapshot)
  }

  @Test
  fun `with no solution open, the dialog starts profiling through the application's one backend`() {
    // No choices, so only the process control is set; the test passes once the snapshot arrives.
    profileASleeper(startWithSolution(openSolution = false), "")
  }

  @Test
  fun `the debugger worker's profiling choice is kept on OK, and the disabled entry clears it`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    HostConsole.output = PrintStream(out, true)
    val launcher = HostLauncher(PrintStream(out, true), unitTestMode = true)
    launcher.start(listOf("update"))
    // control 1: the kind (disabled, Timeline, Sampling, Tracing, Memory), control 2: the arguments
    HostConsole.input = BufferedReader(StringReader("1 2\n2 --collect-allocations\nok\n1 0\nok\n"))
    launcher.runAction("ProfileDebuggerWorkerAction")
    assertEquals(ProfilerArgs(SnapshotKind.Sampling, "--collect-allocations"), DebuggerWorkerProfilingState.currentArgs)
    launcher.runAction("ProfileDebuggerWorkerAction")
    assertEquals(null, DebuggerWorkerProfilingState.currentArgs)
    launcher.quit()
  }

  @Test
  fun `the backend's troubleshooting section is asked of the backend`() {
    val launcher = startWithSolution()
    // project!! needs the solution startWithSolution opened; the info is collected before the
    // quit, while the backend is still running.
    val info = CompositeGeneralTroubleInfoCollector().collectInfo(launcher.project!!)
    launcher.quit()
    assertTrue(info.contains("=== Backend ===\nBackend pid: ") && info.contains("Managed memory: "), info)
  }
}
