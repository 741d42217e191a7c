/*
 * Runs end-to-end completion scenarios from the program's start, each with its own solution and a
 * 90-second limit. Commands are run through the launcher. The tests wait on the console's
 * "[lookup]" marker, the lookup manager, the backend log and the autopopup statistic in idea.log.
 * Each test quits the launcher in a finally block so the next one starts fresh.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.CompletionProgressIndicator
import com.intellij.codeInsight.completion.impl.CompletionServiceImpl
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.idea.HostConsole
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.actionSystem.TypedAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rd.ide.completion.isCompletionSessionExecuting
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.backendLog
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** From the program's start: completion the backend opens by itself, and completion at several carets. */
class CompletionFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  /**
   * Searches the whole backend log each call, so lines from earlier in the test also count.
   */
  private fun backendLogHas(text: String) = text in backendLog()

  @Test
  @Timeout(90)
  fun `a dot typed after a name opens completion by itself, as the backend of the file's language says`() {
    val console = ByteArrayOutputStream().also { HostConsole.output = PrintStream(it, true) }
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/Shop.cs" to "class Shop {\n  int Count;\n  void Run() {\n    this\n  }\n}\n"))
    try {
      // as a user types: once the solution is ready for typing
      awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
      launcher.runCommand("open App/Shop.cs:4:9")
      launcher.runCommand("type .")
      awaitTrue("the lookup") { "[lookup]" in console.toString() }
      // The lookup must be an autopopup, not one opened explicitly.
      assertTrue(CompletionServiceImpl.currentCompletionProgressIndicator!!.isAutopopupCompletion)
      awaitTrue("the backend's answer to the dot") { backendLogHas("auto-popup (Basic) after '.' at 49") }
    }
    finally {
      launcher.quit()
    }
  }

  @Test
  @Timeout(90)
  fun `a dot typed on a word just typed opens completion by itself, the backend's answer told in the session at the dot`() {
    val console = ByteArrayOutputStream().also { HostConsole.output = PrintStream(it, true) }
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/Shop.cs" to "class Shop {\n  void Run() {\n    x = new\n  }\n}\n"))
    try {
      // the console waits for the backend before it reads its next line; commands called directly do not
      awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
      launcher.runCommand("open App/Shop.cs:3:12")
      // Counted before typing; the wait below requires exactly one more show.
      val shown = autoPopupsShown()
      launcher.runCommand("type n")
      // the session the front end opened before the letter has its items when the dot comes
      val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
      // Waits until the letter's session has answered, so the dot comes after its items.
      awaitTrue("the letter's session answered") { !editor.isCompletionSessionExecuting() }
      launcher.runCommand("type .")
      awaitTrue("the lookup") { "[lookup]" in console.toString() }
      // shown for the backend's answer, not for the session opened before the word's last letter
      awaitTrue("the auto-popup's statistic") { autoPopupsShown() == shown + 1 }
    }
    finally {
      // its lookup ends with it, not with the next test's
      EventQueue.invokeAndWait { CompletionProgressIndicator.cleanupForNextTest() }
      launcher.quit()
    }
  }

  @Test
  @Timeout(90)
  fun `a dot typed while the word's session still waits for its items opens completion in that session`() {
    val console = ByteArrayOutputStream().also { HostConsole.output = PrintStream(it, true) }
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/Shop.cs" to "class Shop {\n  void Run() {\n    x = new\n  }\n}\n"))
    try {
      // the console waits for the backend before it reads its next line; commands called directly do not
      awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
      launcher.runCommand("open App/Shop.cs:3:12")
      val shown = autoPopupsShown()
      val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
      val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).build()
      // a session opened at the word, the letter and the dot typed before its items come (they are heard on this thread):
      // the front end keeps the session for the dot
      EventQueue.invokeAndWait {
        // The schedule, queue flush and typing all run in one event-thread task, so nothing the
        // event thread handles can come between them.
        PreemptiveCompletionHost.getInstance(project).run { tryScheduleCompletion(editor, "a session at the word"); flushSessionQueue() }
        assertTrue(editor.isCompletionSessionExecuting())
        "n.".forEach { TypedAction.getInstance().getHandler().execute(editor, it, context) }
      }
      awaitTrue("the lookup") { "[lookup]" in console.toString() }
      awaitTrue("the auto-popup's statistic") { autoPopupsShown() == shown + 1 }
      assertTrue(backendLogHas("completion session typed on: it answers at 41"))
    }
    finally {
      EventQueue.invokeAndWait { CompletionProgressIndicator.cleanupForNextTest() }
      launcher.quit()
    }
  }

  @Test
  @Timeout(90)
  fun `letters typed while the lookup is open narrow it, a bracket completes the match, and a letter no row matches closes it and stays`() {
    val console = ByteArrayOutputStream().also { HostConsole.output = PrintStream(it, true) }
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/Apple.cs" to
      "class Ladder {\n  void Climb(int n) { }\n}\nclass Orchard {\n  Ladder ladder;\n  void Work() {\n    \n  }\n}\n"))
    try {
      awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
      launcher.runCommand("open App/Apple.cs:7:5")
      launcher.runCommand("type ladder.")
      awaitTrue("the lookup") { "[lookup]" in console.toString() }
      launcher.runCommand("type Climb(2);")
      val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
      // "Climb(2);" is typed while the lookup is open, and the line must end up exactly as typed.
      awaitTrue("the call") { editor.document.text.lines()[6] == "    ladder.Climb(2);" }
      // Cleared so the next "[lookup]" wait sees only the second lookup.
      console.reset()
      launcher.runCommand("action EditorEnter")
      launcher.runCommand("type ladder.")
      awaitTrue("the lookup") { "[lookup]" in console.toString() }
      launcher.runCommand("type Q")
      awaitTrue("the lookup closed") { LookupManager.getActiveLookup(editor) == null }
      // No row matches "Q", so the lookup closes and the letter stays in the text.
      awaitTrue("the letter") { editor.document.text.lines()[7] == "    ladder.Q" }
    }
    finally {
      launcher.quit()
    }
  }

  @Test
  @Timeout(90)
  fun `letters typed in one go right after the dot open the lookup narrowed to them`() {
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/Yard.cs" to
      "class Crane {\n  void Close() { }\n  void Climb(int n) { }\n}\nclass Yard {\n  Crane crane;\n  void Work() {\n    \n  }\n}\n"))
    try {
      awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
      launcher.runCommand("open App/Yard.cs:8:5")
      launcher.runCommand("type crane.Cl")
      val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
      awaitTrue("the lookup") { LookupManager.getActiveLookup(editor)?.items?.isNotEmpty() == true }
      val rows = LookupManager.getActiveLookup(editor)!!.items.map { it.lookupString }
      // Rows are matched without regard to case.
      assertTrue("Close" in rows && rows.all { it.startsWith("Cl", ignoreCase = true) }, rows.toString())
      launcher.runCommand("type ose();")
      awaitTrue("the call") { editor.document.text.lines()[7] == "    crane.Close();" }
    }
    finally {
      launcher.quit()
    }
  }

  /**
   * Rereads the whole idea.log each call and counts the autopopup-show statistic lines.
   */
  private fun autoPopupsShown() = sandbox.resolve("log/idea.log").toFile().readLines().count { "rider.completion.autopopup.show" in it }

  /**
   * Counts backend log lines that mention a completion session and end with the given word, such
   * as "started" or "ended".
   */
  private fun sessions(what: String) = backendLog().lines().count { "completion session" in it && it.endsWith(what) }

  @Test
  @Timeout(90)
  fun `a caret added gets a backend session of its own, and the item chosen goes in at every caret`() {
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/Shop.cs" to "class Shop {\n  void Save() { }\n  void Run() {\n    \n    \n  }\n}\n"))
    try {
      launcher.runCommand("open App/Shop.cs:4:5")
      awaitTrue("the caret's session") { sessions("started") >= 1 }
      val started = sessions("started")
      // the caret added ends it and starts another
      launcher.runCommand("caret add 5:5")
      // Waits until a session starts beyond the earlier count and the earlier ones have ended.
      awaitTrue("the next session") { sessions("started") > started && sessions("ended") >= started }
      launcher.runCommand("action CodeCompletion")
      val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
      awaitTrue("the lookup with the backend's items") { LookupManager.getActiveLookup(editor)?.items?.any { it.lookupString == "Save" } == true }
      // The popup command takes a 1-based row, hence the + 1.
      val save = LookupManager.getActiveLookup(editor)!!.items.indexOfFirst { it.lookupString == "Save" } + 1
      launcher.runCommand("popup choose $save")
      assertEquals(listOf("    Save", "    Save"), editor.document.text.lines().subList(3, 5))
      awaitTrue("the item chosen on the backend") { backendLogHas("completion item 'Save' chosen") }
    }
    finally {
      launcher.quit()
    }
  }
}
