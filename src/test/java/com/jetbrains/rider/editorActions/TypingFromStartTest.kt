package com.jetbrains.rider.editorActions

import com.intellij.openapi.util.registry.Registry
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.backendLog
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** From the program's start: keys typed in an open C# file go to the backend in typing sessions (or, with them off, typed by the backend while the front end waits), whose result the editor shows. */
class TypingFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `an opened parenthesis is closed by the backend and its closing half typed over`() {
    val out = ByteArrayOutputStream()
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/A.cs" to "class A\n{\n    \n}\n"), PrintStream(out, true))
    try {
      // as a user types: once the solution is ready for typing
      awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
      launcher.runCommand("open App/A.cs:3:5")
      launcher.runCommand("type Run(")
      awaitTrue("the backend's closing parenthesis") { out.reset(); launcher.runCommand("editor"); out.toString().startsWith("class A\n{\n    Run()\n}\n") }
      // the caret is between the two: what is typed next goes there, the closing one typed over
      launcher.runCommand("type 1);")
      awaitTrue("the keys after it") { out.reset(); launcher.runCommand("editor"); out.toString().startsWith("class A\n{\n    Run(1);\n}\n") }
      assert("typed '(' in" in backendLog())
      // at the end of the text, the front end's own '(' taken back for the backend's pair leaves the caret within the text
      launcher.runCommand("open App/A.cs:5:1")
      launcher.runCommand("type (")
      awaitTrue("the pair at the end") { out.reset(); launcher.runCommand("editor"); launcher.runCommand("caret")
        out.toString().let { it.startsWith("class A\n{\n    Run(1);\n}\n()\n") && it.contains("Caret at 5:2") } }
    }
    finally {
      launcher.quit()
    }
  }

  @Test
  @Timeout(90)
  fun `a line not in the file or too large for a number is refused, a column past its line's end or too large stays in that line, and caret add keeps column 0 in its line`() {
    val out = ByteArrayOutputStream()
    val (launcher, _) = startOnOneProjectSolution(sandbox, mapOf("App/A.cs" to "class A\n{\n}\n"), PrintStream(out, true))
    try {
      launcher.runCommand("open App/A.cs:9:1")
      launcher.runCommand("open App/A.cs:1:20")
      launcher.runCommand("caret")
      launcher.runCommand("open App/A.cs:99999999999:1")
      launcher.runCommand("open App/A.cs:2:2147483647")
      launcher.runCommand("caret add 99999999999:1")
      launcher.runCommand("caret add 2:0")
      launcher.runCommand("caret add 3:99999999999")
      assert(("No line 9\nOpened A.cs\nOpened A.cs\nCaret at 1:8\n" +
        "No line 99999999999\nOpened A.cs\nOpened A.cs\nNo line 99999999999\nCaret at 2:1\nCaret at 2:2\nCaret at 2:1\nCaret at 2:2\nCaret at 3:2\n") in out.toString()) { out }
    }
    finally {
      launcher.quit()
    }
  }

  @Test
  @Timeout(90)
  fun `with typing sessions off the backend types the keys that write while the front end waits, after the keys typed before them`() {
    Registry.get("rider.typing.async").setValue(false)
    val out = ByteArrayOutputStream()
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/A.cs" to "class A\n{\n    \n}\n"), PrintStream(out, true))
    try {
      // as a user types: once the solution is ready for typing
      awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
      launcher.runCommand("open App/A.cs:3:5")
      // the front end's "Run" reaches the backend before its '(', closed there and in the line printed
      out.reset(); launcher.runCommand("type Run(")
      assert(out.toString().contains("Line 3:     Run()\n")) { out.toString() }
      out.reset(); launcher.runCommand("type 1);"); launcher.runCommand("editor"); launcher.runCommand("caret")
      val printed = out.toString()
      assert(printed.contains("class A\n{\n    Run(1);\n}\n") && printed.contains("Caret at 3:12")) { printed }
      val backendLog = backendLog()
      assert("emulateType '('" in backendLog && "emulateType ')'" in backendLog) { backendLog }
      assertFalse("Expected the document length" in sandbox.resolve("log/idea.log").toFile().readText())
      // a key that writes typed right after a pair the backend closed goes at the caret it put between the halves,
      // not at the front end's caret that the pair's insertion moved past them
      launcher.runCommand("type Make(")
      out.reset(); launcher.runCommand("type \"z"); launcher.runCommand("editor")
      assert(out.toString().contains("class A\n{\n    Run(1);Make(\"z\")\n}\n")) { out.toString() }
    }
    finally {
      launcher.quit()
      Registry.get("rider.typing.async").setValue(true)
    }
  }
}
