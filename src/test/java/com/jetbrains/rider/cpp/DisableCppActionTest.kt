/*
 * Starts a headless host, scripts the console so that the action's confirmation is answered with
 * "1", and runs the action by id. The test then checks three things: the launcher's output reports
 * the action as enabled, the user VM options file now holds the shader-off option, and the
 * application has a restart requested.
 */
package com.jetbrains.rider.cpp

import com.intellij.diagnostic.VMOptions
import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.application.impl.ApplicationImpl
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path

/** The shader-support action run by its id: confirmed, it writes the VM option for the next start and restarts. */
class DisableCppActionTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `confirming the action turns shader support off for the next start and restarts`() {
    // Sandbox paths are set before start, so the VM options file the action writes lands under the
    // temp dir.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    val out = ByteArrayOutputStream()
    // Launcher output is kept in out, which is searched afterwards for the action's reported
    // state.
    val launcher = HostLauncher(PrintStream(out, true), unitTestMode = true).apply { start(listOf("update")) }
    HostConsole.output = PrintStream(ByteArrayOutputStream(), true)
    // The confirmation reads from this scripted input, which has one line.
    HostConsole.input = BufferedReader(StringReader("1\n"))

    launcher.runAction("DisableCppAction")

    // out is passed as the message, so a failure shows everything the launcher printed.
    assertTrue(out.toString().contains("Action DisableCppAction: 'Disable shader support' enabled=true"), out.toString())
    // The !! fails the test when no user options file is configured.
    assertTrue(Files.readAllLines(VMOptions.getUserOptionsFile()!!).contains("-Drider.backend.shaders=false"))
    assertTrue((launcher.application as ApplicationImpl).restartRequested)
  }
}
