/*
 * Runs the Alt+Enter menu's search tracker through one session inside a started host, then reads
 * the resulting usage event back from idea.log. The host must list a counter collector for the
 * group rider.ui.popup.alt.enter. The tracker is built for a bare project and an editor on a
 * one-line document. The calls mirror a search: start, three pattern changes, one selection move,
 * an item-list update and an end. A second end and a later selection move must add nothing,
 * leaving exactly one logged event.
 */
package com.jetbrains.rider.intentions.altEnter

import com.intellij.idea.HostLauncher
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

class GotoActionMenuTrackerTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `a search session in the Alt+Enter menu is counted and logged once when it ends`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    try {
      // Without a collector for this group the tracker's event would have no registered group to
      // be logged under.
      val collectors = ExtensionPointName<CounterUsagesCollector>("com.intellij.statistics.counterUsagesCollector").extensionList
      assertTrue(collectors.any { it.getGroup().id == "rider.ui.popup.alt.enter" })
      // Disposed together with the application.
      val project = ProjectImpl(sandbox.resolve("App.sln"))
      Disposer.register(launcher.application, project)
      val editor = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument("class A {}"), project) as EditorEx
      val tracker = GotoActionMenuTracker(project, editor)

      tracker.searchStarted()
      // From "" to "i" to "im" to "ix", the expected fields are typing=2, backspaces=1 and
      // query_length=2 for the final "ix".
      tracker.patternChanged("", "i")
      tracker.patternChanged("i", "im")
      tracker.patternChanged("im", "ix")
      tracker.selectionChanged()
      // Logged as time_to_show=12.
      tracker.itemListUpdated(12)
      // Logged as finish_type=ITEM_EXECUTED with selected_index=2.
      tracker.searchEnded(SearchEndType.ITEM_EXECUTED, 2)
      // a second end of the same session is dropped
      tracker.searchEnded(SearchEndType.CANCELLED, 0)
      // outside a session selection moves are not counted
      tracker.selectionChanged()

      // Only lines with the finish event's id are kept; the check below wants exactly one.
      val events = Files.readAllLines(sandbox.resolve("log/idea.log")).filter { "rider.ui.popup.alt.enter.search.finished" in it }
      assertEquals(1, events.size, events.toString())
      for (part in listOf("finish_type=ITEM_EXECUTED", "selected_index=2", "selection_changed=1", "typing=2", "backspaces=1",
                          "query_length=2", "time_to_show=12"))
        assertTrue(part in events.single(), "$part in ${events.single()}")
    }
    finally {
      launcher.quit()
    }
  }
}
