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

/** From the program's start with typing sessions off: the editor's keys that change text (FrontendTypingEditorActionHandler) are run by the backend as its actions. (A class of its own: the host's start state is process-wide.) */
class SynchronousEditorKeysFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `with typing sessions off Enter and Backspace are run by the backend in the editor's document`() {
    Registry.get("rider.typing.async").setValue(false)
    val out = ByteArrayOutputStream()
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/A.cs" to "class A\n{\n    void Run() { }\n}\n"), PrintStream(out, true))
    try {
      awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
      launcher.runCommand("open App/A.cs:3:16")
      launcher.runCommand("action EditorEnter")
      // the new line indented as the one before, the caret after the indent
      awaitTrue("the backend's Enter") { out.reset(); launcher.runCommand("editor"); launcher.runCommand("caret")
        out.toString().let { it.startsWith("class A\n{\n    void Run() \n    { }\n}\n") && it.contains("Caret at 4:5") } }
      launcher.runCommand("action EditorBackSpace")
      awaitTrue("the backend's Backspace") { out.reset(); launcher.runCommand("editor"); launcher.runCommand("caret")
        out.toString().let { it.startsWith("class A\n{\n    void Run() \n   { }\n}\n") && it.contains("Caret at 4:4") } }
      assert("typed TextControl.Backspace in" in backendLog())
    }
    finally {
      launcher.quit()
      Registry.get("rider.typing.async").setValue(true)
    }
  }
}
