/*
 * Drives the parallel stacks view's actions through a small event helper: update() decides
 * enablement, and actionPerformed() runs only when update() enabled the action. The first test
 * lays out a two-node graph in a 200x100 view and checks zoom, fit, actual size, centring on the
 * active node and panning, with worked offsets, then paints the view to check that node names are
 * drawn. A second test starts a whole application, prints a process's stacks and runs actions and
 * keys by command. The last test finds the arrow-key action among the view's client properties.
 */
package com.intellij.xdebugger.impl.parallelStacks.base.actions

import app.layout.CoreLayoutGraph
import app.nodes.Canvas
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.xdebugger.impl.parallelStacks.base.ViewState
import com.intellij.xdebugger.impl.parallelStacks.base.view.ParallelStacksView
import com.intellij.xdebugger.impl.parallelStacks.threads.view.ThreadsViewFrame
import com.intellij.xdebugger.impl.parallelStacks.threads.view.ThreadsViewNode
import com.intellij.xdebugger.impl.parallelStacks.threads.view.ThreadsViewNodeRealizer
import com.intellij.xdebugger.impl.parallelStacks.threads.view.ThreadsViewStack
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class ParallelStacksActionsTest {
  private fun event(view: ParallelStacksView?): AnActionEvent {
    // The context answers only ParallelStacksView.DATA_KEY; a null view makes the actions see no
    // view.
    val context = DataContext { id -> if (id == ParallelStacksView.DATA_KEY.name) view else null }
    return AnActionEvent(null, context, "test", Presentation())
  }

  private fun run(action: AnAction, view: ParallelStacksView?): Boolean {
    val e = event(view)
    action.update(e)
    // Mirrors the platform order: update first, then perform only if the action is enabled. The
    // return value reports enablement, not any effect.
    if (e.presentation.isEnabled) action.actionPerformed(e)
    return e.presentation.isEnabled
  }

  @Test
  fun actionsZoomFitAndPanTheViewOnlyWhenReady() {
    val graph = CoreLayoutGraph()
    val a = graph.createNode()
    val b = graph.createNode()
    graph.createEdge(a, b)
    graph.setLocation(a, 0.0, 0.0)
    graph.setSize(a, 100.0, 40.0)
    // Node a spans (0, 0)-(100, 40) and b spans (300, 160)-(400, 200), so the content is 400x200
    // and b's centre is (350, 180).
    graph.setLocation(b, 300.0, 160.0)
    graph.setSize(b, 100.0, 40.0)
    val view = ParallelStacksView()
    view.setSize(200, 100)
    view.graph = graph
    view.activeNode = b

    // Before the state is Ready, the overlay state keeps every action disabled.
    assertFalse(run(ZoomInAction(), view), "not ready: overlay state blocks the actions")
    assertFalse(run(ZoomInAction(), null))
    view.state = ViewState.Ready

    assertTrue(run(ZoomInAction(), view))
    assertEquals(1.25, view.zoom, 1e-9)
    assertTrue(run(ZoomOutAction(), view))
    // ZoomIn then ZoomOut returns to the actual size, so ActualSize has nothing to do and stays
    // disabled.
    assertFalse(run(ResizeToActualSizeAction(), view), "already at the actual size")

    assertTrue(run(ResizeToFitContentAction(), view))
    // Fit zoom is min(200 / 400, 100 / 200) = 0.5, and the content's left edge lands at offset 0.
    assertEquals(0.5, view.zoom, 1e-9)
    assertEquals(0.0, view.offsetX, 1e-9)
    assertTrue(run(ResizeToActualSizeAction(), view))
    assertTrue(view.isDefaultZoom())

    assertTrue(run(ZoomToActiveFrameAction(), view))
    // Centring on b puts its centre (350, 180) at the view's centre (100, 50): offsets 100 - 350 =
    // -250 and 50 - 180 = -130.
    assertEquals(100.0 - 350.0, view.offsetX, 1e-9)
    assertEquals(50.0 - 180.0, view.offsetY, 1e-9)
    run(MoveAction(10, -5), view)
    // MoveAction(10, -5) adds 10 to the x offset: -250 + 10 = -240.
    assertEquals(-240.0, view.offsetX, 1e-9)

    // Repeats until ZoomOut turns disabled; the zoom must then still be at or above MIN_ZOOM.
    while (run(ZoomOutAction(), view)) Unit
    assertTrue(view.zoom >= ParallelStacksView.MIN_ZOOM)

    run(ResizeToActualSizeAction(), view)
    // the boxes show their frames' names, from the reference graph's node objects
    val reference = Canvas()
    for (frame in listOf("Main", "Worker")) {
      reference.setNodeObject(reference.createNode(), ThreadsViewNodeRealizer(ThreadsViewNode(listOf(ThreadsViewFrame(frame, 1.0)), listOf(ThreadsViewStack(1)))))
    }
    view.referenceGraph = reference
    view.moveTo(-view.offsetX.toInt(), -view.offsetY.toInt())
    val image = BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    view.component.setSize(200, 100)
    view.component.doLayout()
    view.component.paint(g)
    g.dispose()
    // Writes the rendered image under target/ so the picture can be inspected after a run.
    ImageIO.write(image, "png", File("target/parallel-stacks-view.png"))
    // box a fills (1, 1)-(99, 39) with its colour but where its name is written
    val fill = image.getRGB(90, 30)
    // Searches the top-left strip of box a for any pixel that differs from the fill colour sampled
    // at (90, 30); such a pixel is taken as text.
    assertTrue((2 until 60).any { x -> (2 until 20).any { y -> image.getRGB(x, y) != fill } }, "the frame's name is drawn in its box")
  }

  @Test
  fun `the threads of a process open in the view from the start, and its actions and keys act on it`(@TempDir sandbox: Path) {
    val printed = ByteArrayOutputStream()
    // Output goes to an autoflushing stream so printed.toString() already holds each command's
    // output.
    val (launcher, _) = startOnOneProjectSolution(sandbox, emptyMap(), PrintStream(printed, true))
    try {
      // the backend's process: the debug session's threads are its threads
      launcher.runCommand("stacks")
      val shown = printed.toString()
      assertTrue(Regex("Parallel stacks of process \\d+: Ready").containsMatchIn(shown), shown)
      // Requires box 0 to be followed by indented lines and then a "threads (n):" line listing
      // "java" with a number.
      assertTrue(Regex("box 0 .*\\n(  \\S.*\\n)*  threads \\(\\d+\\): .*java \\d+").containsMatchIn(shown), shown)
      // Some box must have an indented line that is not the threads line, that is, a frame.
      assertTrue(Regex("box \\d+ .*\\n  (?!threads)\\S").containsMatchIn(shown), "a box shows its frames: $shown")
      val view = launcher.debuggerTab!!.view
      val zoom = view.zoom

      launcher.runCommand("action ParallelStacks.ZoomIn")
      // ZoomIn multiplies the current zoom by ZOOM_STEP.
      assertEquals(zoom * ParallelStacksView.ZOOM_STEP, view.zoom, 1e-9)
      launcher.runCommand("action ParallelStacks.ActualSize")
      assertEquals(ParallelStacksView.DEFAULT_ZOOM, view.zoom, 1e-9)
      val offsetX = view.offsetX
      launcher.runCommand("stacks key LEFT")
      // The LEFT key adds PAN_STEP to the x offset.
      assertEquals(offsetX + ParallelStacksView.PAN_STEP, view.offsetX, 1e-9)
      printed.reset()
      // A pid that matches no process produces a message and is not treated as an error.
      launcher.runCommand("stacks 999999999")
      assertTrue(printed.toString().contains("No process with pid 999999999"), printed.toString())
    }
    finally {
      // Quits in finally so a failed assertion still shuts the application down.
      launcher.quit()
    }
  }

  @Test
  fun theArrowKeysOfTheViewPanIt() {
    val view = ParallelStacksView()
    view.state = ViewState.Ready
    // The view exposes its key actions as a list under AnAction.ACTIONS_KEY.
    val actions = view.getClientProperty(AnAction.ACTIONS_KEY) as List<*>
    val left = actions.map { it as AnAction }.first { it.shortcutSet.toString().contains("LEFT") }
    assertTrue(run(left, view))
    // From offset 0, one LEFT press gives exactly PAN_STEP.
    assertEquals(ParallelStacksView.PAN_STEP.toDouble(), view.offsetX, 1e-9)
  }
}
