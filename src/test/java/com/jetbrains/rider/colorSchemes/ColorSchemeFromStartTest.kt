/*
 * Drives the whole program from its start through console commands, the way a user would. The test
 * waits until the editor dump shows the backend's class colour and no rainbow entries. It then
 * answers the Color Scheme settings page from scripted input. Finally it polls the dump until the
 * new class colour and two rainbow-coloured identifiers appear.
 */
package com.jetbrains.rider.colorSchemes

import com.intellij.idea.HostConsole
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Path

/** From the program's start: the host's Color Scheme page switches the scheme and rainbow colours; the backend's highlighters are coloured again. */
class ColorSchemeFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `choosing another scheme and rainbow colours recolours the backend's highlighters and brings the rainbow ones`() {
    val out = ByteArrayOutputStream()
    val (launcher, _) = startOnOneProjectSolution(sandbox, mapOf(
      "App/A.cs" to "class A {\n  void Run(int times) { var left = times; }\n}\n"), PrintStream(out, true))
    val input = HostConsole.input
    try {
      launcher.runCommand("open App/A.cs")
      // Each poll clears the captured output first, so only the latest dump is checked; the next
      // line also reads that last dump.
      awaitTrue("the markup") { out.reset(); launcher.runCommand("editor"); "ReSharper Class Identifier: A (6-7) #20999d" in out.toString() }
      assert("RAINBOW" !in out.toString()) { out }
      // the Darcula scheme, and semantic highlighting switched on
      HostConsole.input = BufferedReader(StringReader("1 1\n2\nok\n"))
      HostConsole.output = PrintStream(ByteArrayOutputStream(), true)
      // The page reads its answers from the scripted HostConsole input; its own output goes to a
      // discarded stream.
      launcher.runCommand("settings reference.settingsdialog.IDE.editor.colors")
      awaitTrue("the scheme and the rainbow colours") { out.reset(); launcher.runCommand("editor")
        "ReSharper Class Identifier: A (6-7) #c191ff" in out.toString() && "ReSharper.RAINBOW_SHARP0: times (25-30) #9b3b6a" in out.toString() &&
        "ReSharper.RAINBOW_SHARP1: left (38-42) #114d77" in out.toString() }
    }
    finally {
      // The global scheme and HostConsole are shared state, so they are put back even when an
      // assertion fails. The scheme is switched on the event thread through invokeAndWait.
      ApplicationManager.getApplication().invokeAndWait { EditorColorsManager.getInstance().globalScheme = EditorColorsManager.getInstance().getScheme(EditorColorsManager.DEFAULT_SCHEME_NAME) }
      HostConsole.input = input
      HostConsole.output = System.out
      launcher.quit()
    }
  }
}
