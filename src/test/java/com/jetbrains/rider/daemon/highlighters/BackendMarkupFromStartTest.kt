/*
 * Starts the whole program with a backend on small generated solutions, drives it through text
 * commands, and reads the editor dumps that the "editor" command prints. Most checks poll with
 * awaitTrue. Each poll resets the captured output, asks for a fresh dump and looks for substrings,
 * so only the latest dump is matched. Each test quits the launcher in a finally block, so a failed
 * assertion still shuts the backend down. Offsets in the expected strings are character offsets
 * into the file texts given to the launcher.
 */
package com.jetbrains.rider.daemon.highlighters

import com.jetbrains.rider.backendLog
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.startOnOneProjectSolution
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rd.ide.model.PlainHighlighterModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapter
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import java.awt.EventQueue
import java.util.concurrent.CopyOnWriteArrayList
import com.intellij.idea.HostConsole
import com.intellij.ui.popup.PopupConsole
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** From the program's start: the backend's markup of an opened file is shown, and a right click on a hint brings its menu; a file of no project gets a panel; headers stick; a doc comment renders and toggles; extra spaces show as one; a hidden hint goes, reopened sticky lines stay single. */
class BackendMarkupFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `an opened file shows the backend's highlighters, folds and hints, and a hint's menu item runs on the backend`() {
    // doc comments rendered in normal editors too
    sandbox.resolve("config/options").toFile().apply { mkdirs() }.resolve("editor.xml").writeText("""<application><component name="RiderEditorSettings">
      <option name="calculateRenderedDocCommentsInNormalEditors" value="true"/></component></application>""")
    // The console stream receives what the host prints, such as the chosen popup item, while out
    // holds the command output.
    val console = ByteArrayOutputStream().also { HostConsole.output = PrintStream(it, true) }
    val out = ByteArrayOutputStream()
    // Loose.cs lies beside the App folder rather than in it, which gives the no-project panel
    // checked later.
    val (launcher, _) = startOnOneProjectSolution(sandbox, mapOf(
      "App/A.cs" to "class A {\n  void Run(int times) { }\n  void Run(string label, bool fast) { }\n  void Main() { Run(3); }\n}\n",
      "Loose.cs" to "/// <summary>\n/// Not in a project.\n/// </summary>\nclass Loose\n{\n  void Run(int n)\n  {\n    n++;\n  }\n}\nclass  B { }\nclass C\n{\n  void M()\n  {\n    try { M(); }\n    catch (System.Exception e)\n    {\n    }\n  }\n}\n"), PrintStream(out, true))
    try {
      launcher.runCommand("open App/A.cs")
      // the hint of the overload the call's arguments fit
      awaitTrue("the markup") { out.reset(); launcher.runCommand("editor"); "Run([times:]3)" in out.toString() }
      // In the first file, the class body's braces sit at 8 and 102, which gives the fold 8-103.
      // The identifier A spans 6-7. No panel is expected, because the file belongs to a project.
      assert("ReSharper Class Identifier: A (6-7)" in out.toString() && "fold 8-103 expanded" in out.toString() && "panel:" !in out.toString()) { out }

      // Right-clicks hint number 1 to open its context menu.
      launcher.runCommand("editor click 1 right")
      awaitTrue("the hint's menu") { PopupConsole.getCurrent() != null }
      launcher.runCommand("popup choose 1")
      // The backend log shows that the chosen item ran there, not only in the front end.
      awaitTrue("the item run on the backend") { "inlay hints for 'times' hidden" in backendLog() }
      assert("Hide hints for 'times'" in console.toString())
      // Once the hint is hidden, the call shows as plain Run(3).
      awaitTrue("the hidden hint gone") { out.reset(); launcher.runCommand("editor"); "Run(3)" in out.toString() }
      // closed and opened again, the names the grave kept go once the backend tells its markup is up to date
      launcher.runCommand("action CloseEditor")
      launcher.runCommand("open App/A.cs")
      // Waits until no entry kept by the grave is listed and the live class identifier is back.
      awaitTrue("the kept names gone") { out.reset(); launcher.runCommand("editor"); "kept from" !in out.toString() && "Identifier: A" in out.toString() }
      // a file in no project's folder: a panel above it; a type's and a method's header stick
      launcher.runCommand("open Loose.cs")
      // In Loose.cs the doc comment's three lines take 14, 22 and 15 characters, so the class
      // starts at 51 and the doc range 0-50 stops before the last newline. The method line starts
      // at 65 after "class Loose" and "{". The two spaces in "class  B" show as the virtual
      // whitespace renderer.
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

  @Test
  @Timeout(90)
  fun `a file closed and opened again lists its sticky lines once, and a solution opened through a path with dots finds its files in its projects`() {
    val out = ByteArrayOutputStream()
    val root = sandbox.resolve("sln").toFile()
    root.resolve("App").mkdirs()
    // A minimal solution file with one project entry pointing at App\App.csproj.
    root.resolve("App.sln").writeText("Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"App\", \"App\\App.csproj\", \"{11111111-1111-1111-1111-111111111111}\"\nEndProject\n")
    root.resolve("App/App.csproj").writeText("<Project />")
    root.resolve("App/A.cs").writeText("class A\n{\n  void Run()\n  {\n  }\n}\n")
    // The path goes through App/.., so the solution is opened by a non-normalized path.
    val (launcher, _) = com.jetbrains.rider.startOnSolution(sandbox, sandbox.resolve("sln/App/../App.sln"), PrintStream(out, true))
    try {
      launcher.runCommand("open App/A.cs")
      // "class A\n{\n  void Run()\n  {\n  }\n}\n" ends its closing brace at 32, so the class's
      // sticky line spans 0-32.
      awaitTrue("the sticky lines") { out.reset(); launcher.runCommand("editor"); "sticky line 0-32: class A" in out.toString() }
      launcher.runCommand("action CloseEditor")
      launcher.runCommand("open App/A.cs")
      awaitTrue("the markup again") { out.reset(); launcher.runCommand("editor"); "ReSharper Class Identifier: A" in out.toString() }
      // The pause lets any sticky lines that come late from the reopened editor show up before the
      // single occurrence is counted.
      Thread.sleep(500)
      out.reset(); launcher.runCommand("editor")
      assert(Regex("sticky line 0-32: class A").findAll(out.toString()).count() == 1 && "panel:" !in out.toString()) { out }
    }
    finally {
      launcher.quit()
    }
  }

  @Test
  @Timeout(90)
  fun `spaces typed between words are shown as one, as those of the file on disk`() {
    val out = ByteArrayOutputStream()
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/A.cs" to "class A\n{\n    int  a;\n    int b;\n}\n"), PrintStream(out, true))
    try {
      // as a user types: once the solution is ready for typing
      awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
      launcher.runCommand("open App/A.cs:4:9")
      launcher.runCommand("type c  d")
      // "c  d" typed before b gives "int c  db;", with both double spaces shown as one virtual
      // whitespace renderer.
      awaitTrue("the typed spaces formatted") { out.reset(); launcher.runCommand("editor")
        "int[RiderVirtualWhitespaceRenderer]a;\n    int c[RiderVirtualWhitespaceRenderer]db;" in out.toString() }
    }
    finally {
      launcher.quit()
    }
  }

  @Test
  @Timeout(90)
  fun `the backend's markup of text typed over since it was made is placed where that text is now`() {
    val out = ByteArrayOutputStream()
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/A.cs" to "class Alpha { }\n"), PrintStream(out, true))
    // Bounds the markup listener, which is removed in the finally block before the launcher quits.
    val listening = LifetimeDefinition()
    try {
      launcher.runCommand("open App/A.cs:1:1")
      // "Alpha" starts at 6 in "class Alpha { }", so its identifier spans 6-11.
      awaitTrue("the markup") { out.reset(); launcher.runCommand("editor"); "ReSharper Class Identifier: Alpha (6-11)" in out.toString() }
      val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
      val placed = CopyOnWriteArrayList<String>()
      EventQueue.invokeAndWait {
        FrontendMarkupHost.getMarkupContributor(project, editor.document)!!.markupAdapter!!.addListener(listening, object : FrontendMarkupAdapterListener {
          // Records the text under each plain backend highlighter as it is placed, to check where
          // markup made for older text lands.
          override fun afterAdded(highlighter: RangeHighlighterEx) {
            if (highlighter.getUserData(FrontendMarkupAdapter.HIGHLIGHTER_MODEL) is PlainHighlighterModel) placed += editor.document.getText(highlighter.textRange)
          }
        })
        // Drops whatever was placed before the typing, so only highlighters added afterwards are
        // judged.
        placed.clear()
        // two keys typed before the backend's markup of the text with the first comes back
        val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).build()
        // Both keys are typed in one event-queue task at offset 0, before the backend answers for
        // the first one.
        TypedAction.getInstance().getHandler().execute(editor, '/', context)
        TypedAction.getInstance().getHandler().execute(editor, '/', context)
      }
      // Two characters typed in front move the identifier by two, from 6-11 to 8-13.
      awaitTrue("the markup of the typed text") { out.reset(); launcher.runCommand("editor"); "ReSharper Class Identifier: Alpha (8-13)" in out.toString() }
      // Every plain highlighter placed after the typing lies over "Alpha", even one made for the
      // text with only the first slash.
      assert(placed.isNotEmpty() && placed.all { it == "Alpha" }) { placed }
    }
    finally {
      listening.terminate()
      launcher.quit()
    }
  }
}
