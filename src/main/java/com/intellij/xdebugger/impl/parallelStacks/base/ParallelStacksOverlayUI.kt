/*
 * Swing layer UI that draws a status overlay over the parallel stacks view and blocks input
 * whenever the view is not Ready. The mutable state drives both: eventDispatched consumes input
 * events, and paint covers the component with a message chosen for the current state. Subclasses
 * supply the texts and colours. Paused and Loading draw a translucent background so the content
 * underneath stays visible, while the other non-ready states fill it opaquely.
 */
package com.intellij.xdebugger.impl.parallelStacks.base

import com.intellij.openapi.util.NlsContexts
import java.awt.AWTEvent
import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JLayer
import javax.swing.plaf.LayerUI

abstract class ParallelStacksOverlayUI : LayerUI<JComponent>() {

  /**
   * Starts as Stopped, so input is blocked and the overlay shown until the state is set to Ready;
   * assigning it does not trigger a repaint here.
   */
  var state = ViewState.Stopped

  override fun eventDispatched(e: AWTEvent, l: JLayer<out JComponent>) {
    // Only input events are consumed, so non-input events pass in every state, and mouse releases
    // pass even when not Ready.
    if (state != ViewState.Ready && e is InputEvent && e.id != MouseEvent.MOUSE_RELEASED) {
      // Exclude MOUSE_RELEASED events.
      e.consume()
    }
  }

  override fun paint(g: Graphics, c: JComponent) {
    // The component paints first, so the overlay lands on top of it; Ready adds nothing.
    super.paint(g, c)
    when (state) {
      ViewState.Ready -> Unit
      ViewState.Paused -> paintPaused(g, c)
      ViewState.Loading -> paintLoading(g, c)
      ViewState.Stopped -> paintStopped(g, c)
      ViewState.Unsupported -> paintUnsupported(g, c)
      ViewState.Empty -> paintEmpty(g, c)
      ViewState.Error -> paintError(g, c)
      ViewState.Unavailable -> paintUnavailable(g, c)
    }
  }

  @get:NlsContexts.DetailedDescription
  protected abstract val suspendedText: String

  @get:NlsContexts.DetailedDescription
  protected abstract val stoppedText: String

  @get:NlsContexts.DetailedDescription
  protected abstract val unsupportedText: String

  @get:NlsContexts.DetailedDescription
  protected open val emptyText: String
    get() = ""

  @get:NlsContexts.DetailedDescription
  protected open val errorText: String
    get() = XDebuggerParallelStacksBundle.message("text.fetching.failed")

  @get:NlsContexts.DetailedDescription
  protected open val unavailableText: String
    get() = XDebuggerParallelStacksBundle.message("text.state.unavailable")

  protected abstract val backgroundColor: Color
  protected abstract val textColor: Color

  private fun paintPaused(g: Graphics, c: JComponent) {
    paintOverlay(g, c, suspendedText, false)
  }

  private fun paintLoading(g: Graphics, c: JComponent) {
    paintOverlay(g, c, XDebuggerParallelStacksBundle.message("text.fetching"), false)
  }

  private fun paintStopped(g: Graphics, c: JComponent) {
    paintOverlay(g, c, stoppedText, true)
  }

  private fun paintEmpty(g: Graphics, c: JComponent) {
    paintOverlay(g, c, emptyText, true)
  }

  private fun paintUnsupported(g: Graphics, c: JComponent) {
    paintOverlay(g, c, unsupportedText, true)
  }

  private fun paintError(g: Graphics, c: JComponent) {
    paintOverlay(g, c, errorText, true)
  }

  private fun paintUnavailable(g: Graphics, c: JComponent) {
    paintOverlay(g, c, unavailableText, true)
  }

  /**
   * Draws on a copy of the graphics so the composite, colour and hints do not leak into later
   * painting, and the copy is disposed in finally even if drawing throws. If the context is not a
   * Graphics2D nothing is drawn. Non-opaque states use alpha 0.7.
   */
  private fun paintOverlay(g: Graphics, c: JComponent, @NlsContexts.DetailedDescription text: String, isOpaque: Boolean) {
    val graphics = g.create()
    try {
      if (graphics is Graphics2D) {
        graphics.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, if (isOpaque) 1.0f else 0.7f)
        graphics.color = backgroundColor
        graphics.fillRect(0, 0, c.width, c.height)

        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)

        // The text is reset to full opacity regardless of the background alpha, so it stays
        // readable over translucent overlays.
        graphics.composite = AlphaComposite.SrcOver
        graphics.color = textColor
        paintCenteredText(graphics, c, text)
      }
    }
    finally {
      graphics.dispose()
    }
  }

  /**
   * Horizontal position follows the same centring, e.g. width 300 and text width 100 give x 100;
   * text wider than the component yields a negative x and is clipped on both sides.
   */
  private fun paintCenteredText(graphics: Graphics, component: JComponent, @NlsContexts.DetailedDescription text: String) {
    val fontMetrics = graphics.fontMetrics
    // Painting is in the component's own coordinates, so the text is centred from the origin.
    val r = component.bounds
    // The baseline is the vertical center of the text box plus the ascent, e.g. height 100, font
    // height 20, ascent 15 gives 55.
    graphics.drawString(text, (r.width - fontMetrics.stringWidth(text)) / 2,
                        ((r.height - fontMetrics.height) / 2) + fontMetrics.ascent)
  }
}
