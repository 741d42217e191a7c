// Stand-in for the RPC UI layer's focus helper: the control of a view that takes the focus first.
package com.jetbrains.rd.ui.bindable

import javax.swing.JComponent

/** The first control in [component] (itself included, depth first) that can take the focus, null when none can. */
fun findFirstFocusableControl(component: JComponent): JComponent? {
  if (component.isFocusable && component.isEnabled && component.components.isEmpty()) return component
  for (child in component.components) if (child is JComponent) findFirstFocusableControl(child)?.let { return it }
  return null
}
