/*
 * Starts a host with its backend on a copy of the example TwoProjects solution, with console and
 * host output in one buffer, and runs internal actions by id. The first test shows the internal
 * group's popup and chooses its first item. It then opens the monitoring page the backend serves
 * and waits for the requested exception in an -err.log file. The second test runs the dump
 * actions, each of which writes a file under log/dumps with its own name prefix. It checks the
 * project model, the VFS watch roots, the open editors, the menu paths and the IDE index.
 */
package com.jetbrains.rider.internal

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.jetbrains.rider.startOnSolution
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URL
import java.nio.file.Path

/** The internal actions that go to the backend, run by id from the program's start. */
class InternalActionsTest {
  @TempDir
  lateinit var sandbox: Path
  /**
   * Shared by HostConsole and the launcher, so one buffer holds the popups and the printed URL.
   */
  private val out = ByteArrayOutputStream()

  /**
   * Polls every 50 ms for up to 60 seconds; the failure message carries all output so far.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; output: $out" }
      Thread.sleep(50)
    }
  }

  @Test
  fun `the backend logs an exception and serves its monitoring page when the internal actions ask`() {
    val launcher = start()
    // the internal group shows its actions; the first is chosen
    launcher.runAction("RiderInternalActions")
    // The '>' marks the first item as selected, so "choose 1" runs the backend exception logger.
    assertTrue(out.toString().contains("[Frontend Internal Actions]\n> 1. Log exception on backend\n  2. Start R# dispatcher monitoring\n"), out.toString())
    launcher.runCommand("popup choose 1")
    launcher.runAction("StartMonitoringToolAction")
    waitFor("the monitoring page opened") { out.toString().contains("Open in browser: http://") }
    // The URL is the rest of the line after "Open in browser: "; the page is fetched over HTTP and
    // must name the backend protocol.
    val page = URL(out.toString().substringAfter("Open in browser: ").substringBefore('\n').trim()).readText()
    assertTrue(page.contains("Backend protocol: "), page)
    // A lambda, so each poll rereads every -err.log file and joins their text.
    val errors = { sandbox.resolve("log").toFile().listFiles()!!.filter { it.name.endsWith("-err.log") }.joinToString { it.readText() } }
    waitFor("the exception in the backend's log") { errors().contains("exception logged at the front end's request") }
    launcher.quit()
  }

  @Test
  fun `the project model, VFS and IDE index, editors and menu dumps list the solution's projects and files, watched folders, open editors and the host's menus`() {
    val launcher = start()
    launcher.runAction("DumpProjectModelAction")
    // single fails unless exactly one project model dump exists.
    val dump = sandbox.resolve("log/dumps").toFile().listFiles()!!.single { it.name.startsWith("Project_Model-") }
    val text = dump.readText()
    assertTrue(text.contains("Project App: ") && text.contains("Project Lib: ") && text.contains("  Program.cs"), text)
    // the folders the VFS watches for the backend, and the open editor with its document's protocol path
    launcher.runCommand("open App/Program.cs")
    launcher.runAction("DumpVfsIndexAction")
    launcher.runAction("DumpEditorsAction")
    val dumps = sandbox.resolve("log/dumps").toFile().listFiles()!!
    val vfs = dumps.single { it.name.startsWith("Vfs_index-") }.readText()
    // The solution folder is listed plainly while App and Lib are marked recursive.
    assertTrue(listOf(" TwoProjects\n", " App [Recursive]\n", " Lib [Recursive]\n").all(vfs::contains), vfs)
    val editors = dumps.single { it.name.startsWith("Dump_Opened_Editors-") }.readText()
    // The protocol path is the file's absolute path inside the sandbox copy.
    assertTrue(editors.startsWith("File name: Program.cs\n") && editors.contains("Protocol path : ${File(sandbox.toFile(), "TwoProjects/App/Program.cs")}\n"), editors)
    // the host's main menu with the descriptor's groups in it, and the solution's text files indexed by the host
    launcher.runAction("DumpMenuPaths")
    launcher.runAction("DumpIdeaIndexAction")
    val menus = sandbox.resolve("log/dumps").toFile().listFiles()!!.single { it.name.startsWith("Menu_paths-") }.readText()
    assertTrue(menus.contains("Tools | Frontend Internal Actions | Menu paths (DumpMenuPaths)\n") && menus.contains("Help | Report a Bug... (ReportBugAction)\n"), menus)
    val index = sandbox.resolve("log/dumps").toFile().listFiles()!!.single { it.name.startsWith("IDEA_Index-") }.readText()
    // The index dump starts with its trigram header and lists each source file by absolute path on
    // its own line.
    assertTrue(index.startsWith("=== Trigram Index ===\n") && listOf("App/Program.cs", "Lib/Greeter.cs").all { index.contains("${File(sandbox.toFile(), "TwoProjects/$it")}\n") }, index)
    launcher.quit()
  }

  /**
   * HostConsole output is set before the launcher starts, so nothing printed at start-up is
   * missed.
   */
  private fun start(): HostLauncher {
    HostConsole.output = PrintStream(out, true)
    val solutionDir = sandbox.resolve("TwoProjects").toFile()
    // The example is copied from a path relative to the working directory.
    File("example/TwoProjects").copyRecursively(solutionDir)
    // Starts with unitTestMode false and returns only the launcher from the pair.
    return startOnSolution(sandbox, solutionDir.resolve("TwoProjects.sln").toPath(), PrintStream(out, true), unitTestMode = false).first
  }
}
