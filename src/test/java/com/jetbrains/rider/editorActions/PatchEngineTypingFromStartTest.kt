package com.jetbrains.rider.editorActions

import com.intellij.openapi.util.registry.Registry
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.backendLog
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/**
 * From the program's start with the patch engine on: each key typed goes to the backend in its type-key request, the
 * backend's typing assistance comes back in its answer (keys typed before it came redone on it), a dot opens completion by
 * itself, and the backend's markup follows, also after a reload.
 */
class PatchEngineTypingFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `keys typed, brackets among them, reach the document and the backend, whose typing assistance, completion and highlighters follow the text`() {
    Registry.get("patch.engine.enabled").setValue(true)
    val out = ByteArrayOutputStream()
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/A.cs" to "\nclass Alpha\n{\n    int Speed;\n}\n",
                                                                                                "App/B.cs" to "class Bravo\n{\n}\n"), PrintStream(out, true))
    try {
      awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
      launcher.runCommand("open App/A.cs:1:1")
      awaitTrue("the markup") { out.reset(); launcher.runCommand("editor"); "Class Identifier: Alpha (7-12)" in out.toString() }
      out.reset()
      launcher.runCommand("type class Hedge { void Trim() { } }")
      assert("Line 1: class Hedge { void Trim() { } }\n" in out.toString()) { out }
      // each key in its request for the backend (C# is the backend's language), with the patch of what it typed
      awaitTrue("the backend's copy") { Regex("RiderTypeKeyRequestWithPatch\\) taken: .*document .*'class Hedge \\{ void").containsMatchIn(backendLog()) }
      awaitTrue("the highlighters where their words are now") { out.reset(); launcher.runCommand("editor")
        out.toString().let { "Class Identifier: Hedge (6-11)" in it && "Class Identifier: Alpha (38-43)" in it } }
      // the backend's typing assistance: a new line indented as in its text buffers, a pair closed and typed over
      launcher.runCommand("open App/A.cs:4:15")
      out.reset()
      launcher.runCommand("action EditorEnter")
      launcher.runCommand("type [Obsolete(\"old")
      launcher.runCommand("type \")]")
      launcher.runCommand("action EditorEnter")
      launcher.runCommand("type x")
      assert(out.toString().split("Line 5:     [Obsolete(\"old\")]\n").size == 3 && "Line 6:     x\n" in out.toString()) { out }
      // a dot after a name: the backend asks for completion, which opens by itself
      launcher.runCommand("type .")
      awaitTrue("the lookup") { out.reset(); launcher.runCommand("popup"); "Speed" in out.toString() }
      assert(com.intellij.codeInsight.completion.impl.CompletionServiceImpl.currentCompletionProgressIndicator!!.isAutopopupCompletion)
      assert("auto-popup (Basic) after '.'" in backendLog())
      launcher.runCommand("popup cancel")
      // letters typed into a lookup narrow it; the item a semicolon chooses goes in apart from the key's own patch
      launcher.runCommand("action CodeCompletion")
      awaitTrue("the lookup") { out.reset(); launcher.runCommand("popup"); "Speed" in out.toString() }
      launcher.runCommand("type Sp;")
      assert("Line 6:     x.Speed;\n" in out.toString()) { out }
      assert("recordChanges must no be called under another patch" !in sandbox.resolve("log/idea.log").toFile().readText())
      // Enter and keys typed before its answer came (taken on the UI thread, after them): the answer's indent under the keys
      launcher.runCommand("open App/A.cs:4:15")
      java.awt.EventQueue.invokeAndWait {
        val editor = com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).selectedTextEditor!!
        val context = com.intellij.openapi.actionSystem.impl.SimpleDataContext.builder()
          .add(com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT, project).add(com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR, editor).build()
        val enter = com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction("EditorEnter")
        enter.actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent.createFromDataContext("test", enter.templatePresentation.clone(), context))
        "y;".forEach { com.intellij.openapi.editor.actionSystem.TypedAction.getInstance().getHandler().execute(editor, it, context) }
      }
      awaitTrue("the keys redone on the answer") { out.reset(); launcher.runCommand("editor"); launcher.runCommand("caret")
        out.toString().let { "    int Speed;\n    y;\n" in it && "Caret at 5:7" in it } }
      // a file changed on disk reloads, and the backend's copy and markup follow
      launcher.runCommand("open App/B.cs")
      awaitTrue("the markup") { out.reset(); launcher.runCommand("editor"); "Class Identifier: Bravo (6-11)" in out.toString() }
      sandbox.resolve("sln/App/B.cs").toFile().writeText("// moored\nclass Bravo\n{\n}\n")
      // (the host's file watcher, which refreshes each second, is off in tests)
      java.awt.EventQueue.invokeAndWait { com.intellij.openapi.vfs.LocalFileSystem.getInstance().refresh(false) }
      awaitTrue("the markup of the text reloaded") { out.reset(); launcher.runCommand("editor")
        out.toString().let { "// moored" in it && "Class Identifier: Bravo (16-21)" in it && Regex("sticky line 10-\\d+: class Bravo").containsMatchIn(it) } }
    }
    finally {
      launcher.quit()
      Registry.get("patch.engine.enabled").setValue(false)
    }
  }

  @Test
  @Timeout(90)
  fun `an Enter typed before the answer to a key that changes the text is redone at the caret, as typed after it`() {
    Registry.get("patch.engine.enabled").setValue(true)
    val out = ByteArrayOutputStream()
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/A.cs" to "class Site\n{\n    bool a;\n    void b() { }\n    void Work()\n    {\n        \n    }\n}\n"),
                                                        PrintStream(out, true))
    try {
      awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
      launcher.runCommand("open App/A.cs:7:9")
      // the keys and Enter typed before the backend's answers come (taken on the UI thread, after them)
      java.awt.EventQueue.invokeAndWait {
        val editor = com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).selectedTextEditor!!
        val context = com.intellij.openapi.actionSystem.impl.SimpleDataContext.builder()
          .add(com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT, project).add(com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR, editor).build()
        "if(a){".forEach { com.intellij.openapi.editor.actionSystem.TypedAction.getInstance().getHandler().execute(editor, it, context) }
        val enter = com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction("EditorEnter")
        enter.actionPerformed(com.intellij.openapi.actionSystem.AnActionEvent.createFromDataContext("test", enter.templatePresentation.clone(), context))
      }
      launcher.runCommand("type b();")
      awaitTrue("the block, as typed slowly") { out.reset(); launcher.runCommand("editor"); launcher.runCommand("caret")
        out.toString().let { "        if(a){\n            b();\n        }\n    }\n" in it && "Caret at 8:17" in it } }
      assert(Regex("typing assist of request \\d+ \\(Enter\\)").containsMatchIn(backendLog()))
    }
    finally {
      launcher.quit()
      Registry.get("patch.engine.enabled").setValue(false)
    }
  }
}
