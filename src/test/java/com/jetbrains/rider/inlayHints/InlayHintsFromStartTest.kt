package com.jetbrains.rider.inlayHints

import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** From the program's start: the host's inlay hints switch reaches the backend, and a closing brace at the caret shows its scope's line (the header above a brace alone on its line). */
class InlayHintsFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `switching inlay hints off takes the backend's hints away, and the brace at the caret shows the line of its scope`() {
    val out = ByteArrayOutputStream()
    val (launcher, _) = startOnOneProjectSolution(sandbox, mapOf(
      "App/A.cs" to "class A {\n  void Run(int times) { }\n  void Main()\n  {\n    Run(3);\n  }\n}\n"), PrintStream(out, true))
    try {
      // the caret before the type's closing brace
      launcher.runCommand("open App/A.cs:7:1")
      awaitTrue("the hints") { out.reset(); launcher.runCommand("editor"); "Run([times:]3)" in out.toString() }
      assert("braces 8-70\nscope hint: class A {" in out.toString()) { out }
      // a brace alone on its line: the scope's header above it
      launcher.runCommand("open App/A.cs:6:3")
      out.reset()
      launcher.runCommand("editor")
      assert("braces 52-68\nscope hint: void Main()\n" in out.toString()) { out }
      launcher.runCommand("action ToggleInlayHintsGlobally")
      awaitTrue("the hints gone") { out.reset(); launcher.runCommand("editor"); "Run(3)" in out.toString() }
      launcher.runCommand("action ToggleInlayHintsGlobally")
      awaitTrue("the hints back") { out.reset(); launcher.runCommand("editor"); "Run([times:]3)" in out.toString() }
    }
    finally {
      launcher.quit()
    }
  }
}
