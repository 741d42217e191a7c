/*
 * Starts the program on a one-project solution and runs Inspect Incoming Calls at a method. It
 * then reads the first tab of the Find tool window and checks the tab's title and the backend's
 * tracking tree. The tree is dumped as indented text, one line per node's single rich-text part.
 */
package com.jetbrains.rider.inspections

import com.jetbrains.rider.startOnOneProjectSolution
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.inspections.RdTrackingTreeNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** From the program's start: the backend's incoming calls of the method at the caret open as a tracking tree in the Find tool window. */
class IncomingCallsFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  /**
   * Lists only the receiver's descendants, not the receiver, each child followed by its own
   * subtree one level deeper. A node without a children value adds nothing. The !! and single()
   * require every node's text to be set with exactly one part.
   */
  private fun RdTrackingTreeNode.dump(depth: Int = 0): List<String> =
    children.valueOrNull.orEmpty().flatMap { listOf("  ".repeat(depth) + it.text.valueOrNull!!.parts.single().text) + it.dump(depth + 1) }

  @Test
  @Timeout(90)
  fun `the method at the caret is the tree's top, its callers under it`() {
    // Console UI mode is set for this run only and cleared again in finally.
    System.setProperty("idea.console.ui", "true")
    val (launcher, project) = startOnOneProjectSolution(sandbox, mapOf("App/Keeper.cs" to "class Keeper {\n  void Feed() { Give(); }\n  void Give() { }\n  void Morning() { Feed(); }\n}\n"))
    try {
      launcher.runCommand("open App/Keeper.cs:3:9")
      launcher.runCommand("action InspectIncomingCalls")
      awaitTrue("the tab") { ToolWindowManager.getInstance(project).getToolWindow("Find")?.contentManager?.getContent(0) != null }
      val content = ToolWindowManager.getInstance(project).getToolWindow("Find")!!.contentManager.getContent(0)!!
      assertEquals("Incoming calls of Give()", content.displayName)
      // The root itself is not dumped, so Give() is at depth 0. Feed, which calls Give, sits one
      // level under it, and Morning, which calls Feed, sits one level deeper.
      assertEquals(listOf("Give()", "  Feed()", "    Morning()"), (content.component as RiderTrackingTreePanel).model.treeRoot.valueOrNull!!.dump())
    }
    finally {
      System.clearProperty("idea.console.ui")
      launcher.quit()
    }
  }
}
