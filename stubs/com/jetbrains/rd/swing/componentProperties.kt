// Stand-in for the RPC framework's Swing bridge: a component's visibility and size as reactive properties that follow the component.
package com.jetbrains.rd.swing

import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.Component
import java.awt.Dimension
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/** Whether the component is visible, updated when it is shown or hidden. */
fun Component.visibleProperty(): IPropertyView<Boolean> {
  val property = Property(isVisible)
  addComponentListener(object : ComponentAdapter() {
    override fun componentShown(e: ComponentEvent) = property.set(true)
    override fun componentHidden(e: ComponentEvent) = property.set(false)
  })
  return property
}

/** The component's size, updated when it is resized. */
fun Component.sizeProperty(): IPropertyView<Dimension> {
  val property = Property(size)
  addComponentListener(object : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent) = property.set(size)
  })
  return property
}
