package com.jetbrains.rider.inlayHints

import com.intellij.idea.HostConsole
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/**
 * From the program's start: the host's inlay hints switch reaches the backend, and a closing brace at the caret shows its scope's line (the header above a brace alone on its line);
 * the backend's parameter-name hints.
 */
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

  @Test
  @Timeout(90)
  fun `hints name the parameters of methods of any return type (a default value left out, a comma in a string no argument), and of a file made or a type typed since the start, as quick documentation and parameter info do`() {
    val out = ByteArrayOutputStream()
    val console = ByteArrayOutputStream().also { HostConsole.output = PrintStream(it, true) }
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf(
      "App/Crane.cs" to "class Crane {\n  List<int> Pack(int count, bool tight) { return null; }\n  int[] Sort(int by) => null;\n  void Tie(string rope, int turns = 2) { }\n" +
                        "  void Lift(string tag) { }\n  void Lift(string tag, int slow, bool fast) { }\n  void Main() {\n    Pack(3, true); Sort(8); Tie(\"hemp\", 3); Lift(\"a,b\", 1, true);\n    Pull(7);\n  }\n}\n"), PrintStream(out, true))
    try {
      launcher.runCommand("open App/Crane.cs")
      awaitTrue("the hints") { out.reset(); launcher.runCommand("editor")
        "Pack([count:]3, [tight:]true); Sort([by:]8); Tie([rope:]\"hemp\", [turns:]3); Lift([tag:]\"a,b\", [slow:]1, [fast:]true);\n    Pull(7);" in out.toString() }
      // a file made outside the program, once its project has it (the file watcher's refreshes, which tests do themselves)
      sandbox.resolve("sln/App/Tug.cs").toFile().writeText("class Tug {\n  void Pull(int tons) { Trim(5); }\n}\n")
      awaitTrue("the file in the project") { EventQueue.invokeAndWait { LocalFileSystem.getInstance().refresh(false) }
        out.reset(); launcher.runCommand("goto class tug"); "Tug (App/Tug.cs)" in out.toString() }
      launcher.runCommand("open App/Crane.cs:9:5")
      launcher.runCommand("action QuickJavaDoc")
      awaitTrue("its method's documentation") { "Quick documentation: Pull — App/Tug.cs:2: void Pull(int tons) { Trim(5); }" in console.toString() }
      // a type typed on one line, not saved: the markup made again has the new file's method's hint; quick documentation in that file finds the typed method
      awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
      launcher.runCommand("open App/Crane.cs:12:1")
      launcher.runCommand("type class Hedge { void Trim(int cm) { } }")
      awaitTrue("the hint of the new file's method") { out.reset(); launcher.runCommand("editor"); "Pull([tons:]7);" in out.toString() && "Class Identifier: Hedge" in out.toString() }
      launcher.runCommand("open App/Tug.cs:2:25")
      launcher.runCommand("action QuickJavaDoc")
      awaitTrue("the typed method's documentation") { "Quick documentation: Trim — App/Crane.cs:12: class Hedge { void Trim(int cm) { } }" in console.toString() }
      launcher.runCommand("open App/Crane.cs:9:10")
      launcher.runCommand("action ParameterInfo")
      awaitTrue("the new file's method's parameter info") { "Parameter info: <b>int tons</b>" in console.toString() }
    }
    finally {
      launcher.quit()
      HostConsole.output = System.out
    }
  }
}
