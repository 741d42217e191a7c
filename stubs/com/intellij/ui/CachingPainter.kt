// Stand-in for the host platform's CachingPainter: paints a small picture once into an image kept under its keys, then
// draws that image wherever it is asked for.
package com.intellij.ui

import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer
import kotlin.math.ceil

object CachingPainter {
  private val images = ConcurrentHashMap<List<Any?>, BufferedImage>()

  @JvmStatic
  fun paint(g: Graphics2D, x: Float, y: Float, width: Float, height: Float, painter: Consumer<in Graphics2D>, vararg keys: Any?) {
    val w = maxOf(1, ceil(width).toInt())
    val h = maxOf(1, ceil(height).toInt())
    val image = images.computeIfAbsent(keys.toList() + w + h) {
      BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).also { img -> img.createGraphics().let { ig -> painter.accept(ig); ig.dispose() } }
    }
    g.drawImage(image, Math.round(x), Math.round(y), null)
  }
}
