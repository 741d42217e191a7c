package com.intellij.xdebugger.impl.parallelStacks.base.view

import app.graph.Node2
import app.graph.PointIterator
import app.layout.CoreLayoutGraph
import app.nodes.Canvas
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.xdebugger.impl.parallelStacks.base.ParallelStacksOverlayUI
import com.intellij.xdebugger.impl.parallelStacks.base.ViewState
import com.intellij.xdebugger.impl.parallelStacks.base.XDebuggerParallelStacksBundle
import com.intellij.xdebugger.impl.parallelStacks.base.actions.MoveAction
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.KeyEvent
import java.awt.geom.Rectangle2D
import javax.swing.JComponent
import javax.swing.JLayer
import javax.swing.JPanel
import javax.swing.KeyStroke

/** The elements of a cursor, from where it stands to its end. */
@Suppress("UNCHECKED_CAST")
fun <T> PointIterator.asSequence(): Sequence<T> = generateSequence { if (ok()) next() as T else null }

/** The nodes of a cursor, from where it stands to its end. */
fun app.graph.NodeCursor.asSequence(): Sequence<Node2> = generateSequence { if (ok()) next() as Node2 else null }

/** The edges of a cursor, from where it stands to its end. */
fun app.graph.EdgeCursor.asSequence(): Sequence<app.graph.Edge2> = generateSequence { if (ok()) next() else null }

/**
 * Shows a laid-out graph of stacks, panned by an offset and scaled by a zoom factor, under an overlay
 * that tells the view's state and blocks input until it is Ready. Each box shows the labels of its
 * node's object in the reference graph (the node of the same index), one a line. The view is in the
 * data context of its actions under [DATA_KEY].
 */
class ParallelStacksView : JPanel(), UiDataProvider {
  private val overlay = object : ParallelStacksOverlayUI() {
    override val suspendedText: String get() = XDebuggerParallelStacksBundle.message("text.state.paused")
    override val stoppedText: String get() = XDebuggerParallelStacksBundle.message("text.state.stopped")
    override val unsupportedText: String get() = XDebuggerParallelStacksBundle.message("text.state.unsupported")
    override val backgroundColor: Color get() = this@ParallelStacksView.background
    override val textColor: Color get() = this@ParallelStacksView.foreground
  }

  /** The view wrapped in its overlay: the component to put on screen. */
  val component: JComponent = JLayer<JComponent>(this, overlay)

  var state: ViewState
    get() = overlay.state
    set(value) {
      overlay.state = value
      component.repaint()
    }

  var graph: CoreLayoutGraph? = null
    set(value) {
      field = value
      repaint()
    }

  /** The graph whose node objects the boxes show, node for node by index; none draws bare boxes. */
  var referenceGraph: Canvas? = null

  /** The node of the active frame, if any. */
  var activeNode: Node2? = null

  var zoom = DEFAULT_ZOOM
    private set
  var offsetX = 0.0
    private set
  var offsetY = 0.0
    private set

  fun isReady(): Boolean = state == ViewState.Ready

  /** Pans the content by the given distance in screen pixels. */
  fun moveTo(deltaX: Int, deltaY: Int) {
    offsetX += deltaX
    offsetY += deltaY
    repaint()
  }

  fun setDefaultZoom() = zoomAround(DEFAULT_ZOOM)

  fun isDefaultZoom(): Boolean = zoom == DEFAULT_ZOOM

  fun canBeZoomedIn(): Boolean = isReady() && zoom * ZOOM_STEP <= MAX_ZOOM

  fun canBeZoomedOut(): Boolean = isReady() && zoom / ZOOM_STEP >= MIN_ZOOM

  fun zoomIn() {
    if (canBeZoomedIn()) zoomAround(zoom * ZOOM_STEP)
  }

  fun zoomOut() {
    if (canBeZoomedOut()) zoomAround(zoom / ZOOM_STEP)
  }

  /** Scales the whole content into the view (never beyond the zoom limits) and centres it. */
  fun resizeToFitContent() {
    val content = contentBounds() ?: return
    if (width <= 0 || height <= 0) return
    val fit = minOf(width / content.width.coerceAtLeast(1.0), height / content.height.coerceAtLeast(1.0))
    zoom = fit.coerceIn(MIN_ZOOM, MAX_ZOOM)
    centreOn(content)
  }

  /** Shows the active frame's box at the default zoom in the middle of the view. */
  fun zoomToActiveFrame() {
    val g = graph ?: return
    val node = activeNode ?: return
    val l = g.getNodeLayout(node)
    zoom = DEFAULT_ZOOM
    centreOn(Rectangle2D.Double(l.x, l.y, l.width, l.height))
  }

  /** The union of the node boxes, in graph coordinates; null without nodes. */
  fun contentBounds(): Rectangle2D? {
    val g = graph ?: return null
    var bounds: Rectangle2D? = null
    for (n in g.nodes().asSequence<Node2>()) {
      val l = g.getNodeLayout(n)
      val box = Rectangle2D.Double(l.x, l.y, l.width, l.height)
      bounds = bounds?.createUnion(box) ?: box
    }
    return bounds
  }

  private fun centreOn(r: Rectangle2D) {
    offsetX = width / 2.0 - r.centerX * zoom
    offsetY = height / 2.0 - r.centerY * zoom
    repaint()
  }

  /** Changes the zoom keeping the point in the middle of the view in place. */
  private fun zoomAround(newZoom: Double) {
    val cx = (width / 2.0 - offsetX) / zoom
    val cy = (height / 2.0 - offsetY) / zoom
    zoom = newZoom
    offsetX = width / 2.0 - cx * zoom
    offsetY = height / 2.0 - cy * zoom
    repaint()
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    val layout = graph ?: return
    val g2 = g.create() as Graphics2D
    try {
      g2.translate(offsetX, offsetY)
      g2.scale(zoom, zoom)
      g2.stroke = BasicStroke(1f)
      for (n in layout.nodes().asSequence<Node2>()) {
        val l = layout.getNodeLayout(n)
        val box = Rectangle2D.Double(l.x, l.y, l.width, l.height)
        g2.color = if (n == activeNode) ACTIVE else NODE
        g2.fill(box)
        g2.color = foreground
        g2.draw(box)
        val labels = referenceGraph?.let { it.getNodeObject(it.getNodeArray()[n.index()]) }
        for (i in 0 until (labels?.size() ?: 0)) {
          g2.drawString(labels!!.get(i).text, (l.x + TEXT_INSET).toFloat(), (l.y + TEXT_INSET + (i + 1) * g2.fontMetrics.height - g2.fontMetrics.descent).toFloat())
        }
      }
      for (e in layout.edges().asSequence<app.graph.Edge2>()) {
        val s = layout.getNodeLayout(e.source())
        val t = layout.getNodeLayout(e.target())
        var x = s.x + s.width / 2
        var y = s.y + s.height / 2
        val points = layout.getEdgeLayout(e)
        for (i in 0 until points.pointCount()) {
          val p = points.getPoint(i)
          g2.drawLine(x.toInt(), y.toInt(), p.x.toInt(), p.y.toInt())
          x = p.x
          y = p.y
        }
        g2.drawLine(x.toInt(), y.toInt(), (t.x + t.width / 2).toInt(), (t.y + t.height / 2).toInt())
      }
    }
    finally {
      g2.dispose()
    }
  }

  override fun uiDataSnapshot(sink: DataSink) {
    sink.set(DATA_KEY, this)
  }

  init {
    // The pan actions work only through the arrow keys on the view.
    for ((key, dx, dy) in listOf(Triple(KeyEvent.VK_LEFT, PAN_STEP, 0), Triple(KeyEvent.VK_RIGHT, -PAN_STEP, 0),
                                 Triple(KeyEvent.VK_UP, 0, PAN_STEP), Triple(KeyEvent.VK_DOWN, 0, -PAN_STEP))) {
      MoveAction(dx, dy).registerCustomShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke(key, 0)), this, null)
    }
  }

  companion object {
    /** How far an arrow key pans the view, in screen pixels. */
    const val PAN_STEP = 20

    /** The space between a box's border and its text, in graph units. */
    const val TEXT_INSET = 4.0

    @JvmField
    val DATA_KEY: DataKey<ParallelStacksView> = DataKey.create("ParallelStacksView")

    const val DEFAULT_ZOOM = 1.0
    const val MIN_ZOOM = 0.1
    const val MAX_ZOOM = 4.0
    const val ZOOM_STEP = 1.25

    private val NODE = Color(0xE8, 0xEE, 0xF7)
    private val ACTIVE = Color(0xFF, 0xE8, 0xA0)
  }
}
