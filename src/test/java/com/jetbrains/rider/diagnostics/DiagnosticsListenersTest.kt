/*
 * Checks a start-up warning and the tracing of log categories. startProgram runs the program's
 * Main in a child JVM with this test's class path and folders, sends quit and returns everything
 * it printed, so the DOTNET_HeapVerify variable can differ per run. The other tests start a
 * launcher in this JVM and use awaitTraced to poll LogTraceScenariosRegistry until its
 * synchronized categories equal the set expected. Categories are set either straight on
 * LogLevelConfigurationManager or typed into the LogDebugConfigure action.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.diagnostic.logs.DebugLogLevel
import com.intellij.diagnostic.logs.LogCategory
import com.intellij.diagnostic.logs.LogLevelConfigurationManager
import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.diagnostics.LogTraceScenariosRegistry
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Path
import java.util.concurrent.TimeUnit

class DiagnosticsListenersTest {
  @TempDir
  lateinit var sandbox: Path

  /** Starts the program in its own process (the environment is its own) and quits at once; returns what it printed. */
  private fun startProgram(environment: Map<String, String>): String {
    // Uses the java binary of the JVM running the test.
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    val builder = ProcessBuilder(java, "-Didea.config.path=${sandbox.resolve("config")}", "-Didea.system.path=${sandbox.resolve("system")}",
                                 "-Didea.log.path=${sandbox.resolve("log")}", "-cp", System.getProperty("java.class.path"),
                                 "com.intellij.idea.Main", "update").redirectErrorStream(true)
    // Removed first so a value in the test's own environment can't reach the child; the map below
    // then sets it for this run only.
    builder.environment().remove("DOTNET_HeapVerify")
    builder.environment().putAll(environment)
    val process = builder.start()
    // use closes the writer after quit, so the child sees the end of its input.
    process.outputStream.bufferedWriter().use { it.write("quit\n") }
    // readText reads until the child closes its output; stderr is merged in, so a warning on
    // either stream is found.
    val output = process.inputStream.bufferedReader().readText()
    assertTrue(process.waitFor(60, TimeUnit.SECONDS))
    return output
  }

  @Test
  fun `the program warns at its start when the runtime's heap verification is on`() {
    val warning = "[WARNING] .NET heap verification is on: DOTNET_HeapVerify is set"
    val output = startProgram(mapOf("DOTNET_HeapVerify" to "True"))
    assertTrue(output.contains(warning), output)
    // A value of 0 doesn't count as on: the warning must be absent.
    assertFalse(startProgram(mapOf("DOTNET_HeapVerify" to "0")).contains(warning))
  }

  /**
   * Polls every 20 ms for up to 10 seconds, then asserts equality, so a timeout fails showing both
   * sets.
   */
  private fun awaitTraced(expected: Set<String>) {
    val registry = LogTraceScenariosRegistry.getInstance()
    val deadline = System.currentTimeMillis() + 10_000
    while (registry.synchronizedCategories != expected && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals(expected, registry.synchronizedCategories)
  }

  @Test
  fun `log categories the user sets are traced, and each change of them replaces the last`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(listOf("update"))
    val manager = LogLevelConfigurationManager.getInstance()

    // A DEBUG category still ends with trace on for its logger, as the assert after the wait
    // shows.
    manager.setCategories(listOf(LogCategory("#first", DebugLogLevel.DEBUG)))
    awaitTraced(setOf("#first"))
    assertTrue(Logger.getInstance("#first").isTraceEnabled)

    // Each call replaces the whole set: #first drops out because the new list lacks it.
    manager.setCategories(listOf(LogCategory("#second", DebugLogLevel.DEBUG), LogCategory("#third", DebugLogLevel.TRACE)))
    awaitTraced(setOf("#second", "#third"))

    // An empty list empties the registry and turns trace off again for the loggers.
    manager.setCategories(emptyList())
    awaitTraced(emptySet())
    assertFalse(Logger.getInstance("#second").isTraceEnabled)
    launcher.quit()
  }

  @Test
  fun `the categories typed in the debug log settings are traced and sent to the backend`() {
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    // Two categories on one line: a bare name becomes DEBUG and the :trace suffix TRACE, as the
    // expected list below shows.
    HostConsole.input = BufferedReader(StringReader("#first, #second:trace\n"))
    // startOnOneProjectSolution gives a pair; only the launcher is used.
    val (launcher, _) = startOnOneProjectSolution(sandbox, emptyMap(), PrintStream(out, true))
    try {
      launcher.runCommand("action LogDebugConfigure")
      awaitTraced(setOf("#first", "#second"))
      assertEquals(listOf(LogCategory("#first", DebugLogLevel.DEBUG), LogCategory("#second", DebugLogLevel.TRACE)), LogLevelConfigurationManager.getInstance().categories)
      // Prints the troubleshooting text into out; the traced categories line in it is checked
      // after the quit.
      launcher.runCommand("action CollectTroubleshootingInformation")
    }
    finally {
      // Quit in finally so a failed wait still stops the launcher.
      launcher.quit()
    }
    assertTrue(out.toString().contains("Traced log categories: #first, #second\n"), out.toString())
  }
}
