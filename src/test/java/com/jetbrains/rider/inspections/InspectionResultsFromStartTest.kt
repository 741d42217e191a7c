/*
 * Starts the program in console UI mode with one file that holds an empty general catch, and runs
 * the solution-wide inspection. The Problems View tab is read as text through the console's tab
 * command. The group rows are opened one by one until the issue's row appears. Opening that row
 * must make the backend log a navigation to the catch's line.
 */
package com.jetbrains.rider.inspections

import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.backendLog
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** From the program's start: the backend's inspection results read on the console (`tab`), an issue's row followed to the backend. */
class InspectionResultsFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `an empty catch written over several lines is listed in the results tab, and its row navigates to it`() {
    System.setProperty("idea.console.ui", "true")
    val out = ByteArrayOutputStream()
    val (launcher, _) = startOnOneProjectSolution(sandbox, mapOf("App/Store.cs" to
      "class Store {\n  void Save() {\n    try { Load(); }\n    catch (System.Exception e)\n    {\n    }\n  }\n  void Load() { }\n}\n"), PrintStream(out, true))
    // The output is cleared before each command, so the returned text holds only that command's
    // output.
    fun tab(command: String): String { out.reset(); launcher.runCommand(command); return out.toString() }
    try {
      launcher.runCommand("action RiderInspectSolution")
      awaitTrue("the results tab") { "Found issues(1 issue)" in tab("tab Problems View") }
      // each group's row opened in turn, down to the issue
      (1..4).forEach { tab("tab Problems View $it") }
      val shown = tab("tab Problems View")
      assert("5.           Empty general catch clause (Store.cs:4)" in shown) { shown }
      tab("tab Problems View 5")
      awaitTrue("the issue navigated to") { "navigate to App/Store.cs:4" in backendLog() }
    }
    finally {
      System.clearProperty("idea.console.ui")
      launcher.quit()
    }
  }
}
