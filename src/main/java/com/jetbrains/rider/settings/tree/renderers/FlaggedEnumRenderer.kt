/*
 * Renders a flags-style option as one label that lists the presentation of each selected flag, in
 * the order of the option's possible values, or shows a "none" message when nothing is selected.
 */
package com.jetbrains.rider.settings.tree.renderers

import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.components.JBComboBoxLabel
import com.jetbrains.rd.ide.model.CodeStyleFlaggedEnumOption
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rider.model.EnumWithValue
import com.jetbrains.rider.settings.RiderSettingsBundle
import com.jetbrains.rider.settings.tree.RendererDecorator

class FlaggedEnumRenderer : JBComboBoxLabel() {
  init {
    RendererDecorator().decorate(this)
  }

  fun reset(option: CodeStyleFlaggedEnumOption, enabled: Boolean, isHighlighted: Boolean, @NlsContexts.Tooltip tooltip: String?) {
    isEnabled = enabled
    var s = ""
    // Example: possible values A=1, B=2, C=4 with current set {1, 4} give "A, C". A set that
    // matches no possible value leaves the string empty.
    for (value : EnumWithValue in option.possibleValues) {
      val optionValue = option.value.valueOrThrow.values
      if (!optionValue.contains(value.value)) continue
      if (s == "") s += value.presentation
      else s += ", ${value.presentation}"
    }
    text = s.ifEmpty {
      RiderSettingsBundle.message("label.none")
    }
    if (isHighlighted) {
      background= Common.Resources.highlightedBackgroundColor
    }
    if (tooltip != null) {
      toolTipText = tooltip
    } else {
      toolTipText = null
    }
  }
}
