/*
 * Text field for an integer option: reset loads the option's value and its min and max bounds, and
 * presentableValue reads the typed text back, clamped into that range.
 */
package com.jetbrains.rider.settings.tree.editors

import com.intellij.openapi.util.NlsContexts
import com.jetbrains.rd.ide.model.CodeStyleNumericOption
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rider.settings.tree.renderers.Common

import javax.swing.JTextField

class IntOptionEditor() : JTextField() {

    private var myMinValue: Int = 0
    private var myMaxValue: Int = 0

    val presentableValue: Any
        get() = this.parseClampedValue()

    /**
     * Parses the text and clamps it into [min, max]. For example, with min 0 and max 10, "15"
     * gives 10, "-3" gives 0, and "abc" or an empty field falls back to the minimum, 0.
     */
    private fun parseClampedValue(): Int {
        try {
            val parseInt = Integer.parseInt(text)
            if (parseInt < myMinValue)
                return myMinValue
            return if (parseInt > myMaxValue) myMaxValue else parseInt
        } catch (e: NumberFormatException) {
            return myMinValue
        }

    }

    fun setMinValue(minValue: Int) {
        myMinValue = minValue
    }

    fun setMaxValue(maxValue: Int) {
        myMaxValue = maxValue
    }

    fun reset(option: CodeStyleNumericOption, isHighlighted: Boolean, @NlsContexts.Tooltip tooltip: String?) {
        if (isHighlighted)
            background = Common.Resources.highlightedBackgroundColor
        toolTipText = tooltip
        // The value must be present, because valueOrThrow throws otherwise, and it must be a
        // Number. toInt drops any fractional part.
        text = (option.value.valueOrThrow as Number).toInt().toString()
        setMinValue(option.min)
        setMaxValue(option.max)

    }

}
