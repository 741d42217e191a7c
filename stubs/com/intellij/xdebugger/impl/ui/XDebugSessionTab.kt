// Stand-in for the host platform's debugger tab, its Parallel Stacks part only: shows the session's threads in the
// plug-in's ParallelStacksView (filled by its ThreadsViewController), the focus in the view; prints the view's boxes
// (each with its frame names and threads), zoom and offsets, and presses keys on it.
package com.intellij.xdebugger.impl.ui

import app.graph.Node2
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.impl.parallelStacks.base.view.ParallelStacksView
import com.intellij.xdebugger.impl.parallelStacks.base.view.asSequence
import com.intellij.xdebugger.impl.parallelStacks.threads.view.ThreadsViewController
import com.intellij.xdebugger.impl.parallelStacks.threads.view.ThreadsViewNodeRealizer
import java.awt.event.KeyEvent
import java.io.PrintStream
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

class XDebugSessionTab(val session: XDebugSession, parentDisposable: Disposable) : Disposable {
  val view = ParallelStacksView()

  init {
    Disposer.register(parentDisposable, this)
    // the tab's size on screen
    view.component.setSize(WIDTH, HEIGHT)
    view.component.doLayout()
    ThreadsViewController(session, view, this)
  }

  /** Prints the view: its state, zoom and offsets, then each box with its place, frames (top first) and threads. */
  fun print(out: PrintStream) {
    out.println("Parallel stacks of ${session.sessionName}: ${view.state}, zoom ${"%.3f".format(view.zoom)}, offset ${"%.1f".format(view.offsetX)}, ${"%.1f".format(view.offsetY)}")
    val graph = view.graph ?: return
    val reference = view.referenceGraph
    for (node in graph.nodes().asSequence<Node2>()) {
      val l = graph.getNodeLayout(node)
      val data = (reference?.getNodeObject(reference.getNodeArray()[node.index()]) as? ThreadsViewNodeRealizer)?.data
      val parent = node.inEdges().asSequence().firstOrNull()?.source()?.index()
      out.println("box ${node.index()}${if (node == view.activeNode) " (active)" else ""} at ${"%.0f".format(l.x)}, ${"%.0f".format(l.y)} size ${"%.0f".format(l.width)} x ${"%.0f".format(l.height)}${parent?.let { ", above box $it" } ?: ""}")
      data?.frames?.forEach { out.println("  ${it.name}") }
      out.println("  threads (${data?.stacks?.size ?: 0}): ${data?.stacks?.joinToString { it.name }}")
    }
  }

  /** Presses the key named [keyName] (`LEFT`, `UP`, ...) on the view, where the focus is. */
  fun pressKey(keyName: String): Boolean {
    val stroke = KeyStroke.getKeyStroke(keyName) ?: return false
    // the key bindings of the view and its parents, as the focused component gets them
    SwingUtilities.processKeyBindings(KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), stroke.modifiers, stroke.keyCode, KeyEvent.CHAR_UNDEFINED))
    return true
  }

  override fun dispose() {
    if (!session.isStopped) session.stop()
  }

  private companion object {
    const val WIDTH = 800
    const val HEIGHT = 600
  }
}
