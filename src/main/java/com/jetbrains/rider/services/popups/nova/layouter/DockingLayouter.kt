package com.jetbrains.rider.services.popups.nova.layouter

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle

/**
 * Docks a popup to an anchor: the placements are tried in order and the first that keeps the popup on the screen
 * wins; when none does, the first one is used, moved onto the screen. The layout follows the anchor and the size.
 */
class DockingLayouter(
  lifetime: Lifetime,
  private val anchor: AnchoringRect,
  private val anchorings: List<Anchoring2D>,
  override val project: Project,
  override val owner: Component? = null
) : PopupLayouter {
  override val size: IProperty<Dimension?> = Property(null)

  private val myLayout = Property<LayoutResult?>(null)
  override val layout: IPropertyView<LayoutResult?> = myLayout

  init {
    size.advise(lifetime) { myLayout.set(computeLayout()) }
    anchor.rectangle.advise(lifetime) { myLayout.set(computeLayout()) }
  }

  private fun computeLayout(): LayoutResult? {
    val size = size.value ?: return null
    if (anchorings.isEmpty()) return null
    val rect = anchor.rectangle.value
    val screen = getScreenRectangle(Point(rect.x, rect.y))
    val placed = anchorings.map { it to place(rect, size, it) }
    placed.firstOrNull { screen.contains(it.second) }?.let { return LayoutResult(it.second, it.first) }
    val (anchoring, first) = placed.first()
    first.x = first.x.coerceIn(screen.x, maxOf(screen.x, screen.x + screen.width - first.width))
    first.y = first.y.coerceIn(screen.y, maxOf(screen.y, screen.y + screen.height - first.height))
    return LayoutResult(first, anchoring)
  }

  private fun place(rect: Rectangle, size: Dimension, anchoring: Anchoring2D) = Rectangle(
    anchoring.horizontal.place(rect.x, rect.x + rect.width, size.width),
    anchoring.vertical.place(rect.y, rect.y + rect.height, size.height),
    size.width, size.height)
}
