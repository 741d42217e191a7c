package com.jetbrains.rider.inlayHints

import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** From the program's start: the host's inlay hints switch reaches the backend, and a closing brace at the caret shows its scope's line. */
class InlayHintsFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `switching inlay hints off takes the backend's hints away, and the brace at the caret shows the line of its scope`() {
    val out = ByteArrayOutputStream()
    val (launcher, _) = startOnOneProjectSolution(sandbox, mapOf(
      "App/A.cs" to "class A {\n  void Run(int times) { }\n  void Main() { Run(3); }\n}\n"), PrintStream(out, true))
    try {
      // the caret before the type's closing brace
      launcher.runCommand("open App/A.cs:4:1")
      awaitTrue("the hints") { out.reset(); launcher.runCommand("editor"); "Run([times:]3)" in out.toString() }
      assert("braces 8-62\nscope hint: class A {" in out.toString()) { out }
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
