package com.jetbrains.rider.services.popups.nova.layouter

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle

/** Where a popup goes on the screen, and by which placement. */
data class LayoutResult(val rectangle: Rectangle, val anchoring: Anchoring2D?)

fun LayoutResult.getLocation(): Point = rectangle.location

/** Places a popup: told the popup's [size], it works out the [layout] (null when the popup cannot be placed). */
interface PopupLayouter {
  val project: Project
  val size: IProperty<Dimension?>
  val layout: IPropertyView<LayoutResult?>
  /** The component the popup is shown for; null to take the focused one. */
  val owner: Component? get() = null
}

/** Makes the layouter of a popup when it is shown; the layouter lives as long as the given lifetime. */
interface PopupLayouterSource {
  fun createLayouter(lifetime: Lifetime): PopupLayouter
}

/** A source that calls [factory]; [debugName] names it in logs. */
class SimplePopupLayouterSource(private val factory: (Lifetime) -> PopupLayouter, private val debugName: String) : PopupLayouterSource {
  override fun createLayouter(lifetime: Lifetime): PopupLayouter = factory(lifetime)

  override fun toString() = debugName
}
