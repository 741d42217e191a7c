package com.jetbrains.rider.settings.codeStyle

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import javax.swing.JRootPane
import javax.swing.SwingUtilities

/**
 * Places a dialog next to a range of an editor's text, so the range stays visible: below its last line, or above its first
 * line when the dialog would pass the bottom of the window's root pane; kept inside the root pane horizontally.
 */
class DialogPositionProvider(
  private val editor: Editor,
  private val dialogSize: Dimension,
  private val document: Document,
  private val startOffset: Int,
  private val endOffset: Int,
  private val rootPane: JRootPane?
) {
  fun calculateLocation(): Point {
    val start = editor.offsetToXY(startOffset.coerceIn(0, document.textLength))
    val end = editor.offsetToXY(endOffset.coerceIn(0, document.textLength))
    val content = editor.contentComponent
    val origin = Point(0, 0)
    if (content != null && content.isShowing) SwingUtilities.convertPointToScreen(origin, content)

    val bounds = rootPane?.takeIf { it.isShowing }?.let { Rectangle(it.locationOnScreen, it.size) }
    var x = origin.x + start.x
    var y = origin.y + end.y + editor.lineHeight
    if (bounds != null) {
      if (y + dialogSize.height > bounds.y + bounds.height) y = origin.y + start.y - dialogSize.height
      x = x.coerceAtMost(bounds.x + bounds.width - dialogSize.width).coerceAtLeast(bounds.x)
      y = y.coerceAtLeast(bounds.y)
    }
    return Point(x, y)
  }
}
