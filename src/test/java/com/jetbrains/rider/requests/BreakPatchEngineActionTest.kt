/*
 * Runs the host end to end in two ways. The first test opens a one-file solution, runs
 * BreakPatchEngineAction by its id, and records each document change together with whether the
 * patch engine had an active patch at that moment. The second turns on the patch engine and its
 * auto-recovery in the registry, edits the document directly, requests completion, and waits for
 * the backend's log to show it took the front end's text. Each test quits its launcher in finally,
 * and the second also turns the registry flags off again.
 */
package com.jetbrains.rider.requests

import com.intellij.idea.HostLauncher
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdclient.patches.FrontendPatchEngineHost
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.backendLog
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** The test action by its id, with the backend stand-in running and a file open, as the launcher's commands run it. */
class BreakPatchEngineActionTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `the action rewrites and restores the open editor's text inside patch-engine sessions, leaving the caret`() {
    // The IDE home points at the stub home directory; config, system and log go under the temp
    // dir.
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    System.clearProperty("rider.disable.resharper.backend")
    val sln = Files.createDirectories(sandbox.resolve("App")).resolve("App.sln")
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    Files.writeString(sln.resolveSibling("Program.cs"), "class Program {}")

    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true)).apply { start(emptyList()) }
    try {
      val project = launcher.openProject(sln)
      launcher.openFile("Program.cs")
      val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
      // The engine comes from the project's frontend session's application session and is read in
      // the listener below.
      val engine = FrontendPatchEngineHost.getInstance(project.getFrontendProjectSession().appSession).engine
      val changes = mutableListOf<String>()
      editor.document.addDocumentListener(object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
          // Records each change as old->new text, with whether a patch was active at that moment.
          changes.add("${event.oldFragment}->${event.newFragment} in patch: ${engine.hasActivePatch}")
        }
      })
      // Offset 6 is just after "class ", outside the text the action replaces.
      launcher.application.invokeAndWait { editor.caretModel.moveToOffset(6) }

      launcher.runAction("BreakPatchEngineAction")
      // "cl" becomes "bla" and back again, each change made while a patch is active.
      assertEquals(listOf("cl->bla in patch: true", "bla->cl in patch: true"), changes)
      assertEquals("class Program {}", editor.document.text)
      // The caret stays at 6 after both changes.
      assertEquals(6, editor.caretModel.offset)
    }
    finally {
      launcher.quit()
    }
  }

  @Test
  @Timeout(90)
  fun `with auto-recovery on, a change the backend missed reaches it with the front end's state once a request is answered`() {
    // Both flags are set before the host starts and reset in the outer finally, so later tests see
    // them off.
    Registry.get("patch.engine.enabled").setValue(true)
    Registry.get("rdclient.patch.engine.auto.recover.enabled").setValue(true)
    try {
      val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/Program.cs" to "class Program {}"))
      try {
        launcher.runCommand("open App/Program.cs")
        // no request carries a change made to the document directly, so the backend's version of it stays behind
        val document = FileEditorManager.getInstance(project).selectedTextEditor!!.document
        // The insert runs as a write command on the event thread, making the text "xclass Program
        // {}".
        java.awt.EventQueue.invokeAndWait { com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(project) { document.insertString(0, "x") } }
        // Completion sends a request, which must be answered before the backend's copy catches up.
        launcher.runCommand("action CodeCompletion")
        awaitTrue("the typed text taken by the backend") {
          // The backend logs the document text it took, quoted, so the quoted text with the
          // inserted x shows it caught up.
          backendLog().lines().any { "the front end's state taken: document" in it && "'xclass Program {}'" in it }
        }
      }
      finally {
        launcher.quit()
      }
    }
    finally {
      Registry.get("rdclient.patch.engine.auto.recover.enabled").setValue(false)
      Registry.get("patch.engine.enabled").setValue(false)
    }
  }
}
