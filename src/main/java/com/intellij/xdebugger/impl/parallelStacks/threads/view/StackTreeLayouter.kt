/*
 * Lays out a tree of stack nodes taken from a reference canvas, placing each child at a smaller y
 * than its parent. doLayout first weights and sorts every node's children. It then records each
 * leaf's threads in predefinedOrder for the next run, places nodes in a first pass and re-centres
 * parents over the measured subtree widths. After that it routes edge ports and deepens levels
 * whose children fan out too widely. When collapseTree is set, a contour pass packs neighbouring
 * sibling subtrees together by comparing their lazily generated left and right outlines.
 */
package com.intellij.xdebugger.impl.parallelStacks.threads.view

import app.graph.Edge2
import app.graph.Node2
import app.layout.CoreLayoutGraph
import app.layout.CoreLayouter
import app.nodes.Canvas
import core.geom.ArrowStyle
import com.intellij.xdebugger.impl.parallelStacks.base.view.asSequence

/**
 * predefinedOrder is supplied by the caller. doLayout reads it for sorting and then overwrites it,
 * so the leaf order of one run steers the sibling order of the next.
 */
class StackTreeLayouter(
  private val referenceGraph: Canvas,
  private val predefinedOrder: MutableMap<Long, Int>,
  private val collapseTree: Boolean,
) : CoreLayouter {
  override fun doLayout(graph: CoreLayoutGraph) {
    // The first node without incoming edges is taken as the root; first throws if there is none.
    val root = graph.nodes().asSequence().first { it.inEdges().size() == 0 }

    // Indexed by a layout node's index() to reach its canvas node and realizer.
    val referenceNodesByLayoutNode = referenceGraph.getNodeArray()

    val priorityWeight = hashMapOf<Node2, Double>()
    computeWeight(referenceNodesByLayoutNode, priorityWeight, root)

    for (node in graph.nodes().asSequence()) {
      // Sorting runs before predefinedOrder is cleared, so siblings follow the positions recorded
      // in the previous run, then descending weight. All later passes walk out-edges in this
      // order.
      node.sortOutEdges { left, right -> compareSiblings(referenceNodesByLayoutNode, priorityWeight, left, right) }
    }

    predefinedOrder.clear()
    // One-element array so the recursive walk shares a single counter.
    val orderCounter = intArrayOf(0)
    assignThreadOrder(referenceNodesByLayoutNode, orderCounter, root)

    // Fixes every node's y and a provisional x; only x changes until adjustDepths.
    placeSubtree(graph, root, 0.0, 0.0)

    val nodeBounds = hashMapOf<Node2, Double>()
    // Bounds must exist before spaceChildren, which reads them to centre parents.
    measureWidth(graph, root, nodeBounds)
    spaceChildren(graph, root, nodeBounds, 0.0)

    routeEdges(graph)

    adjustDepths(graph, root, 0.0)
    routeEdges(graph)

    if (collapseTree) {
      // The contours in distributeChildren read the edge source points set by the routing just
      // before. Depths are adjusted again because packing changes the child spans.
      distributeChildren(graph, root)
      routeEdges(graph)
      adjustDepths(graph, root, 0.0)
      routeEdges(graph)
    }
  }

  override fun canLayout(graph: CoreLayoutGraph): Boolean = true

  private fun placeSubtree(
    graph: CoreLayoutGraph,
    root: Node2,
    x: Double,
    y: Double,
  ): Double {
    // Depth-first: each leaf takes the next free x, and the return value is where the next sibling
    // subtree may start.
    var currentX = x
    val layout = graph.getNodeLayout(root)
    layout.setPosition(currentX, y)

    for (child in root.outEdges().asSequence().map { it.target() }) {
      val childLayout = graph.getNodeLayout(child)
      // The child ends VERTICAL_DISTANCE before the parent's y.
      val childY = y - (childLayout.height() + VERTICAL_DISTANCE)
      currentX = placeSubtree(graph, child, currentX, childY)
    }

    // A subtree is at least as wide as its root plus one gap, even when its children need less.
    return maxOf(currentX, x + layout.width() + HORIZONTAL_DISTANCE)
  }

  private fun measureWidth(
    graph: CoreLayoutGraph,
    root: Node2,
    nodeBounds: MutableMap<Node2, Double>,
  ): Double {
    val layout = graph.getNodeLayout(root)

    val childBounds = root.outEdges().asSequence().map { measureWidth(graph, it.target(), nodeBounds) }.toList()
    // For a leaf the sum is -HORIZONTAL_DISTANCE, which maxOf replaces by the node width. Children
    // bounds 50 and 70 give 120 plus one gap.
    val totalChildrenWidth = childBounds.sum() + HORIZONTAL_DISTANCE * (childBounds.size - 1)
    val ownBound = maxOf(layout.width(), totalChildrenWidth)

    nodeBounds[root] = ownBound
    return ownBound
  }

  private fun spaceChildren(
    graph: CoreLayoutGraph,
    root: Node2,
    nodeBounds: MutableMap<Node2, Double>,
    x: Double,
  ) {
    // Only x changes here; y from placeSubtree is kept.
    var currentX = x

    val childBounds = root.outEdges().asSequence().mapNotNull { nodeBounds.boundOfTarget(it) }.toList()
    val totalChildrenWidth = childBounds.sum() + HORIZONTAL_DISTANCE * maxOf(0, childBounds.size - 1)

    val children = root.outEdges().asSequence().map { it.nextNode() }.toList()
    var centerOffset = 0.0

    val layout = graph.getNodeLayout(root)

    // Centres the node between the centres of the first and last children's bounds, at x+first/2
    // and x+total-last/2.
    if (children.size > 1) {
      layout.setPosition(
        currentX + (((nodeBounds[children.first()] ?: 0.0) / 2) - ((nodeBounds[children.last()] ?: 0.0) / 2) + totalChildrenWidth) / 2 - layout.width() / 2,
        layout.y()
      )
    }
    else if (children.size == 1) {
      if (totalChildrenWidth >= layout.width()) {
        layout.setPosition(currentX + (totalChildrenWidth / 2) - layout.width() / 2, layout.y())
      }
      else {
        // When the parent is wider than its only child, the child subtree is pushed right by half
        // the difference: width 100 over a bound of 60 shifts it by 20.
        centerOffset = (layout.width() - totalChildrenWidth) / 2
        layout.setPosition(currentX, layout.y())
      }
    }
    else {
      layout.setPosition(currentX, layout.y())
    }

    currentX += centerOffset

    for (child in children) {
      spaceChildren(graph, child, nodeBounds, currentX)
      // Each sibling occupies its measured bound plus one gap.
      currentX += (nodeBounds[child] ?: 0.0) + HORIZONTAL_DISTANCE
    }
  }

  private fun routeEdges(graph: CoreLayoutGraph) {
    for (node in graph.nodes().asSequence()) {
      for (edge in node.outEdges().asSequence()) {
        val edgeLayout = graph.getEdgeLayout(edge)

        // source holds the child's layout (edge target) and target the parent's, so ports are
        // computed from the child towards the parent.
        val source = graph.getNodeLayout(edge.target())
        val target = graph.getNodeLayout(edge.source())

        val deltaY = (target.y() + target.height() / 2) - (source.y() + source.height() / 2)
        val targetCenterX = (target.x() + target.width() / 2)
        val sourceCenterX = (source.x() + source.width() / 2)
        // Horizontal offset beyond which the centre-to-centre line leaves the child through a
        // side; past it the port clamps to a corner.
        val halfSourceWidth = source.width() / source.height() * deltaY
        if (targetCenterX < sourceCenterX - halfSourceWidth) {
          edgeLayout.setSourcePoint(ArrowStyle(-source.width() / 2, source.height() / 2))
        }
        else if (targetCenterX > sourceCenterX + halfSourceWidth) {
          edgeLayout.setSourcePoint(ArrowStyle(source.width() / 2, source.height() / 2))
        }
        else {
          // Crossing of the centre line with the child's height/2 edge. For a 100x40 child, parent
          // centre 30 to the right and deltaY 60, the threshold is 150 and port x is 30*40/120 =
          // 10.
          edgeLayout.setSourcePoint(ArrowStyle((targetCenterX - sourceCenterX) * source.height() / (2 * deltaY), source.height() / 2))
        }

        // Ports are treated as offsets from a node's centre. The parent port is found the same way
        // along the line from the child port, on the parent's -height/2 edge.
        val edgeTargetX = sourceCenterX + edgeLayout.getSourcePoint().x
        val edgeDeltaY = deltaY - edgeLayout.getSourcePoint().y
        val edgeEndHalfWidth = target.width() / target.height() * edgeDeltaY
        if (edgeTargetX > targetCenterX + edgeEndHalfWidth) {
          edgeLayout.setTargetPoint(ArrowStyle(target.width() / 2, -target.height() / 2))
        }
        else if (edgeTargetX < targetCenterX - edgeEndHalfWidth) {
          edgeLayout.setTargetPoint(ArrowStyle(-target.width() / 2, -target.height() / 2))
        }
        else {
          edgeLayout.setTargetPoint(ArrowStyle((edgeTargetX - targetCenterX) * target.height() / (2 * edgeDeltaY), -target.height() / 2))
        }
      }
    }
  }

  // Enlarges the vertical gap to the children when they spread too wide for it.
  private fun adjustDepths(
    graph: CoreLayoutGraph,
    root: Node2,
    dx: Double,
  ) {
    val children = root.outEdges().asSequence().map { it.childNode() }.toList()

    val rootLayout = graph.getNodeLayout(root)
    var childDeltaX = 0.0
    if (children.size > 1) {
      val firstChild = graph.getNodeLayout(children.first())
      val lastChild = graph.getNodeLayout(children.last())

      // Horizontal span between first and last child centres; deltaX is the vertical gap from the
      // root's centre to the first child's parent-facing edge.
      val totalDeltaY = lastChild.x() + lastChild.width() / 2 - firstChild.x() - firstChild.width() / 2

      val deltaX = rootLayout.y() + rootLayout.height() / 2 - firstChild.y() - firstChild.height()

      // Half the span over the gap. Above 8, childDeltaX widens the gap to span/16: span 1000 and
      // gap 50 give 10, an extra 12.5 and a gap of 62.5.
      val deltaMultiplier = totalDeltaY / (2 * deltaX)

      if (deltaMultiplier > 8.0) {
        childDeltaX = deltaX * deltaMultiplier / 8.0 - deltaX
      }
    }

    for (child in children) {
      // Shifts accumulate: descendants move by all ancestors' extra gaps, while this root moves
      // only by dx, so the top root stays put.
      adjustDepths(graph, child, dx + childDeltaX)
    }

    // Subtracting moves the node further from its parent, on the side placeSubtree put children.
    rootLayout.setPosition(rootLayout.x(), rootLayout.y() - dx)
  }

  // Lazily walks the left or right outline of the subtree as (vertical extent, x) pairs.
  private fun contourOf(
    graph: CoreLayoutGraph,
    root: Node2,
    isLeftContour: Boolean,
  ): Sequence<Pair<Double, Double>> {
    // Fresh state per call: step tracks the phase and childrenContour caches the merged child
    // outline. A generateSequence built from a function can be iterated only once.
    val step = intArrayOf(0)
    val childrenContour = arrayOfNulls<Iterator<Pair<Double, Double>>>(1)
    return generateSequence {
      contourOfTarget(step, childrenContour, graph, root, isLeftContour)
    }
  }

  private fun mergeContours(
    leftContour: Sequence<Pair<Double, Double>>,
    rightContour: Sequence<Pair<Double, Double>>,
    isLeft: Boolean,
  ): Sequence<Pair<Double, Double>> {
    // Both inputs are materialised here, so merging builds whole child contours eagerly.
    val left = leftContour.toList().listIterator()
    val right = rightContour.toList().listIterator()

    // Each buffer holds the unconsumed rest of a segment longer than its counterpart.
    val bufferedLeft = arrayOfNulls<Pair<Double, Double>>(1)
    val bufferedRight = arrayOfNulls<Pair<Double, Double>>(1)

    return generateSequence {
      mergeContourStep(bufferedLeft, bufferedRight, left, right, isLeft)
    }
  }

  private fun separations(
    leftContour: Sequence<Pair<Double, Double>>,
    rightContour: Sequence<Pair<Double, Double>>,
  ): Sequence<Double> {
    val leftIterator = leftContour.iterator()
    val rightIterator = rightContour.iterator()

    // No left outline gives no separations, which distributeChildren turns into 0.
    if (!leftIterator.hasNext()) {
      return emptySequence()
    }

    // The left side starts advanced by its first segment and the right at 0, so the first step
    // always advances the right side. The first value is thus the gap between the two sibling
    // nodes.
    val initialLeft = leftIterator.next()

    val leftPosition = doubleArrayOf(initialLeft.first)
    val leftPrevious = doubleArrayOf(initialLeft.second)

    val previousPair = (0.0 to 0.0)

    val rightPosition = doubleArrayOf(previousPair.first)
    val rightPrevious = doubleArrayOf(previousPair.second)

    val leftIndex = intArrayOf(1)
    val rightIndex = intArrayOf(0)

    return generateSequence {
      nextSeparation(
        leftPosition, rightPosition,
        leftIterator, rightIterator,
        leftPrevious, rightPrevious,
        leftIndex, rightIndex
      )
    }
  }

  private fun shiftSubtree(
    graph: CoreLayoutGraph,
    root: Node2,
    dx: Double,
  ) {
    val layout = graph.getNodeLayout(root)
    // Only x changes; positions inside the subtree keep their relative offsets.
    layout.setPosition(layout.x() + dx, layout.y())

    for (edge in root.outEdges().asSequence()) {
      shiftSubtree(graph, edge.target(), dx)
    }
  }

  private fun distributeChildren(graph: CoreLayoutGraph, root: Node2) {
    val children = root.outEdges().asSequence().map { it.targetNode() }.toList()

    if (children.isEmpty()) {
      return
    }

    // Post-order: each child subtree is packed before its gaps to siblings are measured.
    for (child in children) {
      distributeChildren(graph, child)
    }

    val separations = ArrayList<Double>(children.size - 1)
    for (i in 1 until children.size) {
      val left = children[i - 1]
      val right = children[i]

      // The closest approach at any depth between the left sibling's right outline and the right
      // sibling's left outline.
      val separation = separations(contourOf(graph, left, false), contourOf(graph, right, true)).minOrNull() ?: 0.0
      separations.add(separation)
    }

    val governmental = DoubleArray(children.size) { 0.0 }
    for (i in 1 until children.size) {
      // Cumulative move that makes each neighbouring minimum gap exactly HORIZONTAL_DISTANCE; a
      // smaller gap gives a negative step that pushes apart.
      governmental[i] = governmental[i - 1] + separations[i - 1] - HORIZONTAL_DISTANCE
    }

    val halfWidth = 0.5 * governmental[children.size - 1]

    for (i in children.indices) {
      // Shifting by half the total minus the cumulative value keeps the group's midpoint. Gaps of
      // HORIZONTAL_DISTANCE+30 and +10 give 0, 30, 40 and shifts of +20, -10, -20.
      shiftSubtree(graph, children[i], (halfWidth - governmental[i]))
    }
  }

  private fun computeWeight(
    referenceNodesByLayoutNode: Array<Node2>,
    priorityWeight: HashMap<Node2, Double>,
    layoutNode: Node2,
  ): Double {
    // Takes the heaviest child branch, not a sum: children 3 and 5 with own frames 1 and 2 give 8.
    val sum = layoutNode.outEdges().asSequence().map { edge ->
      computeWeight(referenceNodesByLayoutNode, priorityWeight, edge.target())
    }.maxOrNull() ?: 0.0

    // A node whose canvas object is not a ThreadsViewNodeRealizer adds nothing of its own.
    val realizer = referenceGraph.getNodeObject(referenceNodesByLayoutNode[layoutNode.index()]) as? ThreadsViewNodeRealizer

    val node = realizer?.data

    val total = sum + (node?.frames?.sumOf { it.priorityWeight } ?: 0.0)
    priorityWeight[layoutNode] = total
    return total
  }

  private fun compareSiblings(
    referenceNodesByLayoutNode: Array<Node2>,
    priorityWeight: HashMap<Node2, Double>,
    a: Any?,
    b: Any?,
  ): Int {
    // Items that are not Edge2 compare equal.
    val leftNode = (a as? Edge2)?.target() ?: return 0
    val rightNode = (b as? Edge2)?.target() ?: return 0
    val left = (referenceGraph.getNodeObject(referenceNodesByLayoutNode[leftNode.index()]) as? ThreadsViewNodeRealizer)?.data
    val right = (referenceGraph.getNodeObject(referenceNodesByLayoutNode[rightNode.index()]) as? ThreadsViewNodeRealizer)?.data

    if (left != null && right != null) {
      // Only the first stack's thread decides. Unrecorded threads count as 0, and lower positions
      // come first.
      val leftPriority = predefinedOrder[left.stacks.first().threadId] ?: 0
      val rightPriority = predefinedOrder[right.stacks.first().threadId] ?: 0
      if (leftPriority != rightPriority) {
        return leftPriority.compareTo(rightPriority)
      }
    }

    val leftWeight = priorityWeight[leftNode] ?: 0.0
    val rightWeight = priorityWeight[rightNode] ?: 0.0

    // Reversed so heavier subtrees come first.
    return rightWeight.compareTo(leftWeight)
  }

  private fun assignThreadOrder(
    referenceNodesByLayoutNode: Array<Node2>,
    counter: IntArray,
    layoutNode: Node2,
  ) {
    // Leaves are numbered in sorted depth-first order, and all threads of one leaf share the
    // number. Leaves {1,2} then {3} record 0 and 1; a leaf without data or stacks uses no number.
    if (layoutNode.outEdges().size() == 0) {
      val realizer = referenceGraph.getNodeObject(referenceNodesByLayoutNode[layoutNode.index()]) as? ThreadsViewNodeRealizer
      val node = realizer?.data ?: return

      for (stack in node.stacks ?: return) {
        predefinedOrder[stack.threadId] = counter[0]
      }
      counter[0]++
      return
    }

    layoutNode.outEdges().asSequence().map { it.childOf() }.forEach { child ->
      assignThreadOrder(referenceNodesByLayoutNode, counter, child)
    }
  }

  /**
   * childOf, nextNode, childNode and targetNode all return the edge target, the child in this
   * tree.
   */
  private fun Edge2.childOf(): Node2 {
    return target()
  }

  /**
   * Null for an unmeasured child, which mapNotNull then drops from the width sum.
   */
  private fun Map<Node2, Double>.boundOfTarget(edge: Edge2): Double? {
    return this[edge.target()]
  }

  private fun Edge2.nextNode(): Node2 {
    return target()
  }

  private fun Edge2.childNode(): Node2 {
    return target()
  }

  private fun Edge2.targetNode(): Node2 {
    return target()
  }

  private fun contourOfTarget(
    step: IntArray,
    childrenContour: Array<Iterator<Pair<Double, Double>>?>,
    graph: CoreLayoutGraph,
    node: Node2,
    isLeftContour: Boolean,
  ): Pair<Double, Double>? {
    // Phase 0 yields the node's height with its left or right x. Phase 1 yields the edge span to
    // the first or last child, and later phases stream the merged outline of all children.
    when (step[0]) {
      0 -> {
        step[0] = 1
        val layout = graph.getNodeLayout(node)
        val offset = if (isLeftContour) 0.0 else layout.width()
        return layout.height() to (layout.x() + offset)
      }
      1 -> {
        step[0] = 2
        val outEdges = node.outEdges()
        // Returning null ends the sequence, so the reduce below only runs for nodes with at least
        // one out-edge.
        if (!outEdges.ok()) {
          return null
        }
        // The right contour runs through the last child.
        if (!isLeftContour) {
          outEdges.toLast()
        }

        val edge = outEdges.current()
        val source = graph.getNodeLayout(edge.source())
        val target = graph.getNodeLayout(edge.target())
        val edgeLayout = graph.getEdgeLayout(edge)
        // Span from the child's parent-facing edge to the parent's y, at the x where the edge
        // leaves the child.
        return source.y() - target.y() - target.height() to target.x() + target.width() / 2 + edgeLayout.getSourcePoint().x
      }
      else -> {
        if (childrenContour[0] == null) {
          val childContours: Sequence<Sequence<Pair<Double, Double>>> =
            node.outEdges().asSequence().map { contourOfTargetSequence(graph, isLeftContour, it) }
          // Built once on first use; child outlines are merged pairwise from left to right.
          childrenContour[0] = childContours.reduce { left, right -> mergeContours(left, right, isLeftContour) }.iterator()
        }
        return childrenContour[0]?.let { iter -> if (iter.hasNext()) iter.next() else null }
      }
    }
  }

  private fun contourOfTargetSequence(
    graph: CoreLayoutGraph,
    isLeftContour: Boolean,
    edge: Edge2,
  ): Sequence<Pair<Double, Double>> {
    return contourOf(graph, edge.target(), isLeftContour)
  }

  private fun mergeContourStep(
    bufferedLeft: Array<Pair<Double, Double>?>,
    bufferedRight: Array<Pair<Double, Double>?>,
    left: ListIterator<Pair<Double, Double>>,
    right: ListIterator<Pair<Double, Double>>,
    isLeft: Boolean,
  ): Pair<Double, Double>? {
    // Uses the buffered remainder, else the next segment. Once either side is exhausted,
    // fallbackMerge drains the rest unmerged.
    val leftContourTriple = bufferedLeft[0] ?: left.takeIf { it.hasNext() }?.let { it.next().also { first -> bufferedLeft[0] = first } }
    ?: return fallbackMerge(bufferedLeft, bufferedRight, left, right)
    val rightContourTriple = bufferedRight[0] ?: right.takeIf { it.hasNext() }?.let { it.next().also { second -> bufferedRight[0] = second } }
    ?: return fallbackMerge(bufferedLeft, bufferedRight, left, right)

    val branchY: Double
    // The shorter segment is consumed and the longer cut back and buffered: left (10,5) and right
    // (4,8) yield a piece 4 long and buffer (6,5).
    if (leftContourTriple.first < rightContourTriple.first) {
      bufferedLeft[0] = null
      bufferedRight[0] = (rightContourTriple.first - leftContourTriple.first) to rightContourTriple.second
      branchY = leftContourTriple.first
    }
    else {
      bufferedRight[0] = null
      bufferedLeft[0] = (leftContourTriple.first - rightContourTriple.first) to leftContourTriple.second
      branchY = rightContourTriple.first
    }

    // Keeps the outer x, the smaller for a left outline and the larger for a right one; the
    // example yields 5.
    return if ((isLeft && leftContourTriple.second < rightContourTriple.second) || (!isLeft && leftContourTriple.second > rightContourTriple.second)) {
      branchY to leftContourTriple.second
    }
    else {
      branchY to rightContourTriple.second
    }
  }

  private fun fallbackMerge(
    bufferedLeft: Array<Pair<Double, Double>?>,
    bufferedRight: Array<Pair<Double, Double>?>,
    left: ListIterator<Pair<Double, Double>>,
    right: ListIterator<Pair<Double, Double>>,
  ): Pair<Double, Double>? {
    // Buffered remainders come first so no partly used segment is lost, then whatever is left of
    // either list.
    if (bufferedLeft[0] != null) {
      val v = bufferedLeft[0]
      bufferedLeft[0] = null
      return v
    }

    if (bufferedRight[0] != null) {
      val v = bufferedRight[0]
      bufferedRight[0] = null
      return v
    }

    if (left.hasNext()) {
      return left.next()
    }

    if (right.hasNext()) {
      return right.next()
    }

    return null
  }

  // Advances whichever contour lags behind vertically and returns the horizontal gap between both contours.
  private fun nextSeparation(
    leftPosition: DoubleArray,
    rightPosition: DoubleArray,
    leftIterator: Iterator<Pair<Double, Double>>,
    rightIterator: Iterator<Pair<Double, Double>>,
    leftPrevious: DoubleArray,
    rightPrevious: DoubleArray,
    leftIndex: IntArray,
    rightIndex: IntArray,
  ): Double? {
    // Advances the side with the smaller accumulated position; ties advance the right side.
    val iterator =
      if (leftPosition[0] < rightPosition[0]) {
        leftIterator
      }
      else {
        rightIterator
      }

    // Stops as soon as the lagging side runs out, even if the other has segments left.
    if (!iterator.hasNext()) {
      return null
    }

    // The first component is a vertical length added to the position; the second is kept as the
    // side's current x.
    val (xOffset, nextY) = iterator.next()

    if (leftPosition[0] < rightPosition[0]) {
      leftPosition[0] += xOffset
      leftPrevious[0] = nextY
      leftIndex[0]++
    }
    else {
      rightPosition[0] += xOffset
      rightPrevious[0] = nextY
      rightIndex[0]++
    }

    // Negative when the outlines overlap at this depth.
    return rightPrevious[0] - leftPrevious[0]
  }
}
