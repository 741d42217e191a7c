/*
 * Draws an ordered collection option's value cell as a combo-box-style label, styled like the
 * other value cells.
 */
package com.jetbrains.rider.settings.tree.renderers

import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.components.JBComboBoxLabel
import com.jetbrains.rd.ide.model.CodeStyleOrderedCollectionOption
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rider.settings.tree.RendererDecorator

/** Shows the items of an ordered collection in their order, comma separated. */
class CodeStyleOrderedCollectionRenderer : JBComboBoxLabel() {
  init {
    // Decorating once at creation gives the label an opaque background and a small inset.
    RendererDecorator().decorate(this)
  }

  fun reset(option: CodeStyleOrderedCollectionOption, enabled: Boolean, isHighlighted: Boolean, @NlsContexts.Tooltip tooltip: String?) {
    isEnabled = enabled
    // An option with no value shows empty text; [a, b] shows "a, b".
    text = option.value.valueOrDefault(emptyList()).joinToString(", ")
    if (isHighlighted) background = Common.Resources.highlightedBackgroundColor
    toolTipText = tooltip
  }
}
