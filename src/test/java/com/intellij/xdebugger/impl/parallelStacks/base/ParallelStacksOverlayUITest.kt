/*
 * Paints a minimal overlay subclass, with fixed texts, a white background and black text, onto a
 * 200x60 image. It then checks the pixels: in the default Stopped state the overlay covers the
 * view and centres its text, and in Ready nothing dark is drawn.
 */
package com.intellij.xdebugger.impl.parallelStacks.base

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.image.BufferedImage
import javax.swing.JPanel

class ParallelStacksOverlayUITest {
  private class Overlay : ParallelStacksOverlayUI() {
    override val suspendedText = "paused"
    override val stoppedText = "STOPPED"
    override val unsupportedText = "unsupported"
    override val backgroundColor: Color = Color.WHITE
    override val textColor: Color = Color.BLACK
  }

  private fun paint(ui: Overlay, x: Int): BufferedImage {
    val panel = JPanel()
    panel.background = Color.BLUE
    // The panel sits at x = 300 while the image is only 200 wide, so text appears only if drawing
    // is relative to the component rather than to its bounds.
    panel.setBounds(x, 0, 200, 60)
    val image = BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    ui.paint(g, panel)
    g.dispose()
    return image
  }

  /**
   * A column counts as dark when any of its pixels has all RGB bits zero, that is, black text.
   */
  private fun darkColumns(image: BufferedImage): List<Int> =
    (0 until image.width).filter { x -> (0 until image.height).any { y -> image.getRGB(x, y) and 0xffffff == 0 } }

  @Test
  fun stoppedStateCoversTheViewWithCentredTextWhereverTheComponentSits() {
    val ui = Overlay()
    assertEquals(ViewState.Stopped, ui.state)
    val image = paint(ui, 300)
    // White at (2, 2) shows the background was filled, not left empty.
    assertEquals(Color.WHITE.rgb, image.getRGB(2, 2))
    val dark = darkColumns(image)
    assertTrue(dark.isNotEmpty(), "text drawn inside the component")
    // Midpoint of the dark span. For a 200-wide panel, centred text gives about 100; the range
    // 90..110 allows for glyph shapes.
    val middle = (dark.first() + dark.last()) / 2
    assertTrue(middle in 90..110, "text centred, middle at $middle")
  }

  @Test
  fun readyStateLeavesTheViewUncovered() {
    val ui = Overlay()
    ui.state = ViewState.Ready
    assertTrue(darkColumns(paint(ui, 0)).isEmpty())
  }
}
