package com.intellij.xdebugger.impl.parallelStacks.threads.view

import app.graph.Node2
import app.layout.CoreLayoutGraph
import app.nodes.Canvas
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StackTreeLayouterTest {
  /** A root stack with three child stacks; the middle one is the heaviest, the last has two leaves. */
  private val canvas = Canvas()
  private val graph = CoreLayoutGraph()
  private val weights = listOf(0.0, 1.0, 5.0, 2.0, 0.5, 0.5)
  private val threads = listOf(listOf(1L, 2L, 3L, 4L), listOf(1L), listOf(2L), listOf(3L, 4L), listOf(3L), listOf(4L))
  private val nodes: List<Node2>

  init {
    nodes = weights.indices.map { i ->
      val ref = canvas.createNode()
      canvas.setNodeObject(ref, ThreadsViewNodeRealizer(
        ThreadsViewNode(listOf(ThreadsViewFrame("f$i", weights[i])), threads[i].map { ThreadsViewStack(it) })))
      graph.createNode().also { graph.setSize(it, 80.0, 20.0) }
    }
    graph.createEdge(nodes[0], nodes[1])
    graph.createEdge(nodes[0], nodes[2])
    graph.createEdge(nodes[0], nodes[3])
    graph.createEdge(nodes[3], nodes[4])
    graph.createEdge(nodes[3], nodes[5])
  }

  private fun box(n: Node2) = graph.getNodeLayout(n)

  @Test
  fun `children stand above their parent, heaviest first, side by side`() {
    val order = mutableMapOf<Long, Int>()
    StackTreeLayouter(canvas, order, false).doLayout(graph)

    for (child in listOf(1, 2, 3)) {
      assertTrue(box(nodes[child]).y() + box(nodes[child]).height() <= box(nodes[0]).y(), "child $child")
    }
    // Subtree weights: 2 -> 5, 3 -> 2.5, 1 -> 1, so the order is 2, 3, 1 from left to right.
    val xs = listOf(2, 3, 1).map { box(nodes[it]).x() }
    assertEquals(xs.sorted(), xs)
    assertTrue(box(nodes[2]).x() + 80.0 <= box(nodes[3]).x() - HORIZONTAL_DISTANCE + 1e-9)
    // The parent is centred over its children.
    val childCentres = (box(nodes[2]).x() + box(nodes[1]).x() + 80.0) / 2
    assertTrue(Math.abs(box(nodes[0]).x() + 40.0 - childCentres) < 80.0)
    // Leaves numbered left to right: thread 2 (node 2), 3 and 4 (nodes 4, 5), 1 (node 1).
    assertEquals(mapOf(2L to 0, 3L to 1, 4L to 2, 1L to 3), order)

    // A second layout keeps the leaf order it was given even when weights would change it.
    order[1L] = -1
    StackTreeLayouter(canvas, order, true).doLayout(graph)
    assertTrue(box(nodes[1]).x() < box(nodes[2]).x())
    for (i in nodes.indices) for (j in i + 1 until nodes.size) {
      val a = box(nodes[i]); val b = box(nodes[j])
      val apart = a.x() + a.width() <= b.x() || b.x() + b.width() <= a.x() || a.y() + a.height() <= b.y() || b.y() + b.height() <= a.y()
      assertTrue(apart, "$i and $j overlap")
    }
  }
}
