/*
 * Runs two runtime actions and update mode through HostLauncher, with config and system folders in
 * a temp sandbox. The first test reads the presentation line that the action command prints and
 * the user VM options file that the GC switch writes. The second test checks that the 'update'
 * argument leaves the launcher without a project.
 */
package com.jetbrains.rider

import com.intellij.diagnostic.VMOptions
import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path

/** The runtime actions run by id from the launcher's command line; 'update' keeps the backend out of it. */
class RuntimeActionsTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the runtime switch is hidden off Windows and the server GC switch writes the option and restarts`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    // Queued before the action runs, because the switch's restart dialog reads its choice from the
    // console.
    HostConsole.input = BufferedReader(StringReader("1\n"))
    val launcher = HostLauncher(PrintStream(out, true))
    launcher.start(listOf("update"))

    // The command succeeds even though the action is disabled; the printed line shows its state.
    assertTrue(launcher.runCommand("action RestartWithRuntimeAction"))
    assertTrue(out.toString().contains("Action RestartWithRuntimeAction: 'Switch IDE runtime' enabled=false visible=false"), out.toString())

    // server GC is on by default, so the action offers to turn it off; "1" picks "Switch and restart"
    assertFalse(launcher.runCommand("action SwitchGCServerAction"))
    // The options file then holds exactly one line, the server GC property set to false.
    assertEquals(listOf("-D${NetCoreUtil.serverGCjvmOption}=false"), Files.readAllLines(VMOptions.getUserOptionsFile()!!))
    // Choosing the restart leaves a request on the application, which the test reads back.
    assertTrue(launcher.application.restartRequested)
  }

  @Test
  fun `in update mode the launcher opens no project, even one named on the command line`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    // A real solution file on disk, so the missing project comes from update mode and not from a
    // bad path.
    val solution = Files.createDirectories(sandbox.resolve("Shop")).resolve("Shop.sln")
    Files.writeString(solution, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    val args = listOf("update", solution.toString())
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true))
    launcher.start(args)

    // The same arguments open nothing, and the launcher has no project afterwards.
    assertNull(launcher.openFromArguments(args))
    assertNull(launcher.project)
    launcher.quit()
  }
}
