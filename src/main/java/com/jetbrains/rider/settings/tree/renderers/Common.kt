package com.jetbrains.rider.settings.tree.renderers

import com.intellij.ui.JBColor
import java.awt.Color

/** What the code-style tree's renderers and editors share. */
object Common {
  object Resources {
    /** The background of rows that stand out from the rest, such as values detected from the code. */
    val highlightedBackgroundColor: Color = JBColor(Color(255, 250, 205), Color(82, 80, 58))
  }
}
