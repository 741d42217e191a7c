/*
 * Drives the .NET self-profiler against a plain sleeping OS process, with a shared temporary home
 * folder laid out as an installed one and a launcher in unit-test mode. start sets the system
 * paths, writes the profiler and backend files, points the backend runtime at the script that
 * DotnetStandIn.writeLauncher writes, and starts the sleeper; stop kills the sleeper and quits the
 * launcher. profile runs startProfiling on an IO coroutine, waits for the stop action to be
 * registered, runs it and awaits the snapshot file. The tests check the zipped snapshot's content,
 * installing and uninstalling the global tool, the dev-build restart action's notification, and
 * the failure on a process that has already exited.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.project.Project
import com.jetbrains.rider.NetCoreRuntime
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotTraceGlobalTool
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfiler.SnapshotKind
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfilerRunner
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.ProfiledProcessInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standins.dotnet.DotnetStandIn
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

class BackendProfilingTest {
  /**
   * JUnit gives each test a fresh temporary folder, so config, system, log and snapshot paths
   * don't carry over between tests.
   */
  @TempDir
  lateinit var sandbox: Path
  private lateinit var launcher: HostLauncher
  private lateinit var profiled: Process

  @BeforeEach
  fun start() {
    // Set before the launcher starts below, so it starts with this test's own folders.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    // home lives in the companion and is shared by every test in the class, so each start rewrites
    // the same files with the same content.
    System.setProperty("idea.home.path", home.toString())
    // the installed layout: the profiler tool under tools/profiler, run through the .NET CLI; the backend's folder
    Files.createDirectories(home.resolve("tools/profiler"))
    Files.createDirectories(home.resolve("lib/ReSharperHost"))
    Files.writeString(home.resolve("lib/ReSharperHost/Rider.Backend.exe"), "backend")
    Files.writeString(home.resolve("tools/profiler/dottrace.exe"), "profiler")
    // The launcher script's class path holds the location of DotnetStandIn's classes and of the
    // Kotlin standard library (found through Unit), joined by the platform's path separator.
    val classPath = listOf(DotnetStandIn::class.java, Unit::class.java).joinToString(File.pathSeparator) {
      File(it.protectionDomain.codeSource.location.toURI()).path
    }
    // The backend runtime property is set to the script writeLauncher writes under home from that
    // class path, so the runtime the profiler code calls is that script.
    System.setProperty(NetCoreRuntime.BACKEND_RUNTIME_PATH_PROPERTY, DotnetStandIn.writeLauncher(home.resolve("dotnet"), classPath).toString())
    // Output goes to a buffer that nothing reads; the launcher is started with the update
    // argument.
    launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(listOf("update"))
    // The process to profile only sleeps, for two minutes, longer than any wait in these tests;
    // this needs a sleep command on the PATH.
    profiled = ProcessBuilder("sleep", "120").start()
  }

  @AfterEach
  fun stop() {
    // Destroyed before the quit so no sleeper outlives a failed test; destroying a process that
    // has already ended, as in the last test, does nothing.
    profiled.destroy()
    launcher.quit()
  }

  companion object {
    // the profiler's and the .NET CLI's places are read once a run
    private val home: Path = Files.createTempDirectory("profiling-home")
  }

  /**
   * startProfiling runs on an IO thread so this coroutine can poll for the stop action meanwhile;
   * its result is awaited only after the stop action has been run.
   */
  private fun profile(args: ProfilerArgs): File = runBlocking {
    val info = ProfiledProcessInfo("Sleeper", profiled.pid().toInt())
    // No project is ever set; the flow stays null throughout.
    val projectFlow = MutableStateFlow<Project?>(null)
    val result = async(Dispatchers.IO) {
      DotnetSelfProfilerRunner.startProfiling(info, args, projectFlow, sandbox.resolve("snapshots").toFile(),
                                              waitForStop = StartProfilingActionActionPerformedClosure1x1())
    }
    // Polls every 50 ms; withTimeout throws a TimeoutCancellationException after 60 seconds if the
    // action never appears.
    withTimeout(60_000) {
      // the stop action appears once the profiler has attached
      while (ActionManager.getInstance().getAction("RiderStopProfiling") == null) delay(50)
    }
    // Between attach and stop the pid counts as under profiling; after the snapshot both the
    // action and that mark must be gone.
    assertTrue(DotnetSelfProfilerRunner.isUnderProfiling(info.pid))
    launcher.runAction("RiderStopProfiling")
    // The !! fails the test if startProfiling gives no file.
    val snapshot = withTimeout(60_000) { result.await() }!!
    assertNull(ActionManager.getInstance().getAction("RiderStopProfiling"))
    assertFalse(DotnetSelfProfilerRunner.isUnderProfiling(info.pid))
    snapshot
  }

  /**
   * The zip must hold exactly one non-directory entry, since single throws on none or several; the
   * entry is read as UTF-8, Kotlin's default for reader().
   */
  private fun snapshotText(zip: File): String = ZipFile(zip).use { file ->
    val entry = file.entries().asSequence().single { !it.isDirectory }
    file.getInputStream(entry).reader().readText()
  }

  @Test
  fun `the profiler attaches to a process, the stop action saves its snapshot and it is zipped`() {
    val snapshot = profile(ProfilerArgs(SnapshotKind.Sampling))

    // The name is passed as the message, so a wrong name shows in the failure.
    assertTrue(snapshot.name.startsWith("Sleeper") && snapshot.name.endsWith(".zip"), snapshot.name)
    val text = snapshotText(snapshot)
    assertTrue(text.contains("kind=Sampling") && text.contains("pid=${profiled.pid()}"), text)
    // only the zip is left
    assertEquals(listOf(snapshot), snapshot.parentFile.listFiles()!!.toList())
  }

  @Test
  fun `the profiler global tool is installed, found by version, profiles, and is uninstalled`() {
    runBlocking {
      // The version checks bracket the test: none before, 1.0.0 after install, none after
      // uninstall; a tool left installed by an earlier run fails the first assert.
      assertNull(DotTraceGlobalTool.getInstalledVersion())
      assertTrue(DotTraceGlobalTool.install())
      assertEquals("1.0.0", DotTraceGlobalTool.getInstalledVersion())
    }
    // Profiles with useGlobalTool set and the Timeline kind, which the snapshot text must then
    // name.
    val snapshot = profile(ProfilerArgs(SnapshotKind.Timeline, useGlobalTool = true))
    assertTrue(snapshotText(snapshot).contains("kind=Timeline"))
    runBlocking {
      assertTrue(DotTraceGlobalTool.uninstall())
      assertNull(DotTraceGlobalTool.getInstalledVersion())
    }
  }

  @Test
  fun `in a dev build the profiling restart installs the profiler's global tool and names the options to add`() {
    // the setting the host stand-in reads for a dev build
    System.setProperty("idea.dev.build", "true")
    try {
      // control 1, the kind: Timeline
      HostConsole.input = BufferedReader(StringReader("1 1\nok\n"))
      // The install may not be done when runAction returns, so the check below polls for a version
      // for up to a minute.
      launcher.runAction("RestartIdeWithAutoBackendProfiling")

      // single throws unless exactly one shown notification names the Timeline kind; that one must
      // also carry the option that turns on the global tool.
      val shown = Notification.getShown().single { it.content.contains("JET_RUN_WITH_SNAPSHOT=Timeline") }.content
      assertTrue(shown.contains("-Drider.backend.JET_PROFILER_USE_GLOBAL=true"), shown)
      runBlocking {
        withTimeout(60_000) { while (DotTraceGlobalTool.getInstalledVersion() == null) delay(100) }
        // Uninstalled so the other global-tool test starts with none, as its first assert needs.
        assertTrue(DotTraceGlobalTool.uninstall())
      }
    }
    finally {
      // Cleared in finally so a failed assert doesn't leave the dev-build setting on for later
      // tests in this JVM.
      System.clearProperty("idea.dev.build")
    }
  }

  @Test
  fun `a snapshot of a process that is gone fails and tells the user`() {
    // The process is killed and waited for first, so its pid names no running process.
    profiled.destroy()
    profiled.waitFor()
    val info = ProfiledProcessInfo("Gone", profiled.pid().toInt())
    // runCatching turns the thrown exception into a value; it must be an IllegalStateException,
    // with no under-profiling mark left for the pid.
    val failure = runCatching {
      runBlocking {
        DotnetSelfProfilerRunner.startProfiling(info, ProfilerArgs(SnapshotKind.Sampling), MutableStateFlow(null), sandbox.toFile()) {}
      }
    }.exceptionOrNull()
    assertTrue(failure is IllegalStateException, failure.toString())
    assertFalse(DotnetSelfProfilerRunner.isUnderProfiling(info.pid))
  }
}
