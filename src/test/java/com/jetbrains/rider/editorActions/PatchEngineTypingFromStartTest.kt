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

/** From the program's start with the patch engine on: each key typed goes to the backend in its type-key request, and the backend's markup follows. */
class PatchEngineTypingFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `keys typed, brackets among them, reach the document and the backend, whose highlighters follow the text`() {
    Registry.get("patch.engine.enabled").setValue(true)
    val out = ByteArrayOutputStream()
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/A.cs" to "\nclass Alpha { }\n"), PrintStream(out, true))
    try {
      awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
      launcher.runCommand("open App/A.cs:1:1")
      awaitTrue("the markup") { out.reset(); launcher.runCommand("editor"); "Class Identifier: Alpha (7-12)" in out.toString() }
      out.reset()
      launcher.runCommand("type class Hedge { void Trim() { } }")
      assert("Line 1: class Hedge { void Trim() { } }\n" in out.toString()) { out }
      // each key in its request for the backend (C# is the backend's language), with the patch of what it typed
      awaitTrue("the backend's copy") { Regex("RiderTypeKeyRequestWithPatch\\) taken: document .*'class Hedge \\{ void Trim\\(\\) \\{ \\} \\}\n").containsMatchIn(backendLog()) }
      awaitTrue("the highlighters where their words are now") { out.reset(); launcher.runCommand("editor")
        out.toString().let { "Class Identifier: Hedge (6-11)" in it && "Class Identifier: Alpha (38-43)" in it } }
    }
    finally {
      launcher.quit()
      Registry.get("patch.engine.enabled").setValue(false)
    }
  }
}
