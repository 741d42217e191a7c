// Stand-in for the host platform's JBColor: a colour with a light and a dark variant (this host draws the light one).
package com.intellij.ui

import java.awt.Color

open class JBColor(regular: Color, @Suppress("UNUSED_PARAMETER") dark: Color) : Color(regular.rgb, true) {
  companion object {
    @JvmField val GRAY: JBColor = JBColor(Color.GRAY, Color.GRAY)
    @JvmField val BLUE: JBColor = JBColor(Color.BLUE, Color(0x589DF6))
    @JvmField val BLACK: JBColor = JBColor(Color.BLACK, Color.WHITE)
    @JvmField val DARK_GRAY: JBColor = JBColor(Color.DARK_GRAY, Color.LIGHT_GRAY)
  }
}
