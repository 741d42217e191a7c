package com.jetbrains.rider.daemon.highlighters

import com.jetbrains.rider.startOnOneProjectSolution
import com.intellij.idea.HostConsole
import com.intellij.ui.popup.PopupConsole
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** From the program's start: the backend's markup of an opened file is shown, and a right click on a hint brings its menu; a file of no project gets a panel; headers stick; a doc comment renders and toggles; extra spaces show as one. */
class BackendMarkupFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `an opened file shows the backend's highlighters, folds and hints, and a hint's menu item runs on the backend`() {
    // doc comments rendered in normal editors too
    sandbox.resolve("config/options").toFile().apply { mkdirs() }.resolve("editor.xml").writeText("""<application><component name="RiderEditorSettings">
      <option name="calculateRenderedDocCommentsInNormalEditors" value="true"/></component></application>""")
    val console = ByteArrayOutputStream().also { HostConsole.output = PrintStream(it, true) }
    val out = ByteArrayOutputStream()
    val (launcher, _) = startOnOneProjectSolution(sandbox, mapOf(
      "App/A.cs" to "class A {\n  void Run(int times) { }\n  void Main() { Run(3); }\n}\n",
      "Loose.cs" to "/// <summary>\n/// Not in a project.\n/// </summary>\nclass Loose\n{\n  void Run(int n)\n  {\n    n++;\n  }\n}\nclass  B { }\nclass C\n{\n  void M()\n  {\n    try { M(); }\n    catch (System.Exception e)\n    {\n    }\n  }\n}\n"), PrintStream(out, true))
    try {
      launcher.runCommand("open App/A.cs")
      awaitTrue("the markup") { out.reset(); launcher.runCommand("editor"); "Run([times:]3)" in out.toString() }
      assert("ReSharper Class Identifier: A (6-7)" in out.toString() && "fold 8-63 expanded" in out.toString() && "panel:" !in out.toString()) { out }

      launcher.runCommand("editor click 1 right")
      awaitTrue("the hint's menu") { PopupConsole.getCurrent() != null }
      launcher.runCommand("popup choose 1")
      val backendLog = sandbox.resolve("log").toFile().listFiles { f -> f.name.startsWith("backend") && f.name.endsWith("-out.log") }!!
      awaitTrue("the item run on the backend") { backendLog.any { "inlay hints for 'times' hidden" in it.readText() } }
      assert("Hide hints for 'times'" in console.toString())
      // closed and opened again, the names the grave kept go once the backend tells its markup is up to date
      launcher.runCommand("action CloseEditor")
      launcher.runCommand("open App/A.cs")
      awaitTrue("the kept names gone") { out.reset(); launcher.runCommand("editor"); "kept from" !in out.toString() && "Identifier: A" in out.toString() }
      // a file in no project's folder: a panel above it; a type's and a method's header stick
      launcher.runCommand("open Loose.cs")
      awaitTrue("the panel and sticky lines") { out.reset(); launcher.runCommand("editor")
        "panel: Loose.cs is not part of any project of the solution" in out.toString() && "sticky line 65-99: void Run(int n)" in out.toString() && "sticky line 51-101: class Loose" in out.toString() &&
        "doc 0-50 rendered: Not in a project." in out.toString() && "class[RiderVirtualWhitespaceRenderer]B" in out.toString() }
      // a statement's block (a catch) is no header
      assert(": void M()" in out.toString() && "sticky line" !in out.toString().lines().filter { "catch" in it }.joinToString()) { out }
      // the doc comment at the caret (the file's start) shown as text
      launcher.runCommand("action ToggleRenderedDocPresentation")
      out.reset(); launcher.runCommand("editor")
      assert("doc 0-50 as text: Not in a project." in out.toString()) { out }
    }
    finally {
      launcher.quit()
    }
  }
}
