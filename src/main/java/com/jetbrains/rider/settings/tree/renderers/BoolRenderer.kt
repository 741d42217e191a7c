package com.jetbrains.rider.settings.tree.renderers

import com.intellij.openapi.util.NlsContexts
import com.jetbrains.rider.settings.tree.RendererDecorator
import javax.swing.JCheckBox

/** A check box showing (and, as an editor, toggling) a yes/no option. */
class BoolRenderer : JCheckBox() {
  init {
    RendererDecorator().decorate(this)
  }

  fun reset(value: Boolean, enabled: Boolean, isHighlighted: Boolean, @NlsContexts.Tooltip tooltip: String?) {
    isSelected = value
    isEnabled = enabled
    if (isHighlighted) background = Common.Resources.highlightedBackgroundColor
    toolTipText = tooltip
  }
}
