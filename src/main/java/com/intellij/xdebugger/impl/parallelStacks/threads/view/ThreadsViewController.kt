package com.intellij.xdebugger.impl.parallelStacks.threads.view

import app.graph.Node2
import app.layout.CoreLayoutGraph
import app.nodes.Canvas
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.UIUtil
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.impl.parallelStacks.base.ViewState
import com.intellij.xdebugger.impl.parallelStacks.base.view.ParallelStacksView

/**
 * Shows the threads of a debug session in a parallel-stacks view. On each pause the threads' stacks
 * are merged from their outermost frame into a tree of stack boxes: threads that share their outer
 * frames share a box, which keeps the frames they run through together and ends where they part.
 * The tree is laid out by [StackTreeLayouter] (keeping the thread order of the last layout) and
 * fitted into the view; the box of the active thread's top frame is the active node.
 */
class ThreadsViewController(
  private val session: XDebugSession,
  val view: ParallelStacksView,
  parentDisposable: Disposable,
) : XDebugSessionListener {
  private val threadOrder = mutableMapOf<Long, Int>()

  init {
    session.addSessionListener(this, parentDisposable)
    when {
      session.isStopped -> view.state = ViewState.Stopped
      session.suspendContext != null -> sessionPaused()
      else -> view.state = ViewState.Paused
    }
  }

  override fun sessionPaused() {
    if (!ApplicationManager.getApplication().isDispatchThread) {
      ApplicationManager.getApplication().invokeLater { sessionPaused() }
      return
    }
    val context = session.suspendContext ?: return
    view.state = ViewState.Loading
    val stacks = context.executionStacks
    if (stacks.isEmpty()) {
      view.state = ViewState.Empty
      return
    }
    val root = Box(null)
    val lastBoxOf = HashMap<Int, Box>()
    stacks.forEachIndexed { thread, stack ->
      var box = root
      box.threads.add(thread)
      // outermost frame first: each frame is a step down the tree
      for (frame in framesOf(stack).asReversed()) {
        box = box.children.getOrPut(frame) { Box(frame) }
        box.threads.add(thread)
      }
      lastBoxOf[thread] = box
    }

    val canvas = Canvas()
    val graph = CoreLayoutGraph()
    val nodeOfBox = HashMap<Box, Node2>()
    val metrics = view.getFontMetrics(view.font)

    // A box takes its frames down a chain of tree steps as long as the same threads go on together.
    fun add(start: Box, parent: Node2?) {
      val chain = mutableListOf(start)
      while (chain.last().children.size == 1 && chain.last().children.values.single().threads == start.threads) {
        chain.add(chain.last().children.values.single())
      }
      val frames = chain.mapNotNull { it.frame }.asReversed().map { ThreadsViewFrame(it, FRAME_WEIGHT) }
      val threads = start.threads.map { ThreadsViewStack(it.toLong(), stacks[it].displayName) }
      val referenceNode = canvas.createNode()
      val realizer = ThreadsViewNodeRealizer(ThreadsViewNode(frames, threads))
      realizer.setSize((frames.maxOfOrNull { metrics.stringWidth(it.name) } ?: 0) + 2 * ParallelStacksView.TEXT_INSET,
                       maxOf(1, frames.size) * metrics.height + 2 * ParallelStacksView.TEXT_INSET)
      canvas.setNodeObject(referenceNode, realizer)
      val node = graph.createNode()
      graph.setSize(node, realizer.width, realizer.height)
      parent?.let { graph.createEdge(it, node) }
      for (box in chain) nodeOfBox[box] = node
      for (child in chain.last().children.values) add(child, node)
    }
    // threads that part at their outermost frame meet in a box of no frame
    add(root.children.values.singleOrNull()?.takeIf { it.threads == root.threads } ?: root, null)

    StackTreeLayouter(canvas, threadOrder, true).doLayout(graph)
    view.referenceGraph = canvas
    view.graph = graph
    view.activeNode = context.activeExecutionStack?.let { stacks.indexOf(it) }?.let { lastBoxOf[it] }?.let { nodeOfBox[it] }
    view.state = ViewState.Ready
    view.resizeToFitContent()
  }

  override fun sessionResumed() {
    UIUtil.invokeLaterIfNeeded { view.state = ViewState.Paused }
  }

  override fun sessionStopped() {
    UIUtil.invokeLaterIfNeeded { view.state = ViewState.Stopped }
  }

  // the stack's frames, innermost first, by the names they are shown with
  private fun framesOf(stack: XExecutionStack): List<String> {
    val frames = mutableListOf<XStackFrame>()
    stack.computeStackFrames(0, object : XExecutionStack.XStackFrameContainer {
      override fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean) {
        frames.addAll(stackFrames)
      }
    })
    return frames.map { frame ->
      val text = StringBuilder()
      frame.customizePresentation(object : ColoredTextContainer {
        override fun append(fragment: String, attributes: SimpleTextAttributes) {
          text.append(fragment)
        }
      })
      text.toString()
    }
  }

  // a step of the tree of frames: the frame and the threads (by index) that run through it
  private class Box(val frame: String?) {
    val threads = LinkedHashSet<Int>()
    val children = LinkedHashMap<String, Box>()
  }

  private companion object {
    const val FRAME_WEIGHT = 1.0
  }
}
