package com.jetbrains.rider.settings.tree

import com.intellij.util.ui.JBUI
import javax.swing.JComponent

/** Gives the value cells their common look: opaque, with a small inset. */
class RendererDecorator {
  fun decorate(component: JComponent) {
    component.isOpaque = true
    component.border = JBUI.Borders.empty(0, 2)
  }
}
