/*
 * Provides the shared style for shortcut text in the Alt+Enter menu: a color computed through a
 * supplier, plain text attributes built from it, and a helper that wraps a string in RichText with
 * those attributes.
 */
package com.jetbrains.rider.intentions.altEnter

import com.intellij.ui.JBColor
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ui.util.RichText
import java.awt.Color

object AltEnterPresentationUtils {

    val SHORTCUT_COLOR: JBColor = JBColor {
        getAcceleratorForegroundColor()
    }

    val SHORTCUT_TEXT_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes(
        SimpleTextAttributes.STYLE_PLAIN,
        SHORTCUT_COLOR,
    )

    fun applyShortcutStyle(text: String): RichText = RichText().apply {
        append(text, SHORTCUT_TEXT_ATTRIBUTES)
    }

    /**
     * Uses the theme's value for this key when one is defined, otherwise dark gray on light themes
     * and light gray on dark themes.
     */
    private fun getAcceleratorForegroundColor(): Color = JBColor.namedColor(
        "MenuItem.acceleratorForeground",
        JBColor(Color(50, 50, 50), Color(187, 187, 187)),
    )
}
