/*
 * Shows the current choice of one enum option as a label that looks like a combo box. The same
 * instance is restyled through reset and reused for each cell.
 */
package com.jetbrains.rider.settings.tree.renderers

import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.components.JBComboBoxLabel
import com.jetbrains.rider.settings.tree.RendererDecorator
import javax.accessibility.AccessibleContext
import org.jetbrains.annotations.Nls

class EnumRenderer : JBComboBoxLabel() {
  init {
    RendererDecorator().decorate(this)
  }

  // Created on first request and reused afterwards
  private val accessibleContextLazy = lazy { EnumRendererAccessibleContextLazyClosure1x1(this) }

  fun reset(@Nls text : String, enabled : Boolean, isHighlighted : Boolean, @NlsContexts.Tooltip tooltip: String?) {
    this.text = text
    isEnabled = enabled
    // The background is written only when the cell is highlighted. The caller must reset it
    // otherwise, or a reused instance keeps the highlight from an earlier cell.
    if (isHighlighted) {
      background = Common.Resources.highlightedBackgroundColor
    }
    toolTipText = tooltip
  }

  override fun getAccessibleContext(): AccessibleContext {
    return accessibleContextLazy.value
  }
}
