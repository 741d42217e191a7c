package com.jetbrains.rider.services.popups.nova.layouter

import com.jetbrains.rd.util.reactive.IPropertyView
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Rectangle

/** The rectangle on the screen a popup is placed against. */
interface AnchoringRect {
  val rectangle: IPropertyView<Rectangle>
}

/**
 * [rectangle] clipped to [screen]: the part of it on the screen, or, when none of it is, an empty rectangle at the
 * screen's point nearest to it.
 */
fun smartClip(rectangle: Rectangle, screen: Rectangle): Rectangle {
  val intersection = rectangle.intersection(screen)
  if (!intersection.isEmpty) return intersection
  val x = rectangle.x.coerceIn(screen.x, screen.x + screen.width)
  val y = rectangle.y.coerceIn(screen.y, screen.y + screen.height)
  return Rectangle(x, y, 0, 0)
}

/** The bounds of the screen that shows [point] (the first screen when none does); a headless host has no screens, so no bounds. */
fun getScreenRectangle(point: Point): Rectangle {
  if (GraphicsEnvironment.isHeadless()) return Rectangle(0, 0, Int.MAX_VALUE / 2, Int.MAX_VALUE / 2)
  val bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration.bounds }
  return bounds.firstOrNull { it.contains(point) } ?: bounds.first()
}
