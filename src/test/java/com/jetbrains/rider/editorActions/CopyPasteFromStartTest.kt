package com.jetbrains.rider.editorActions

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

/** From the program's start, once the solution is ready for typing (as a user types): text selected in an editor is copied through the project's copy handler (the backend told) and pasted in place of another selection, in a typing session the backend pastes in too. */
class CopyPasteFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `a selection copied in an open file is pasted in place of another selection`() {
    val out = ByteArrayOutputStream()
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/A.cs" to "class Alpha { }\nclass Beta { }\n"), PrintStream(out, true))
    try {
      awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
      launcher.runCommand("open App/A.cs")
      launcher.runCommand("select 1:7 1:13")
      launcher.runCommand("action EditorCopy")
      launcher.runCommand("select 2:7 2:12")
      launcher.runCommand("action EditorPaste")
      awaitTrue("the text pasted") { out.reset(); launcher.runCommand("editor"); out.toString().startsWith("class Alpha { }\nclass Alpha { }\n") }
      awaitTrue("the copy told to the backend") { "clipboard action TextControl.Copy" in backendLog() }
      awaitTrue("the paste done by the backend") { "paste: 'Alpha " in backendLog() }
      // a position that is no line and column
      out.reset(); launcher.runCommand("select 1:1 end")
      assert("Usage: select" in out.toString()) { out }
    }
    finally {
      launcher.quit()
    }
  }
}
