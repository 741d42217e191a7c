// Stand-in for the host platform's JBColor: a colour with a light and a dark variant (this host draws the light one).
package com.intellij.ui

import java.awt.Color

open class JBColor(regular: Color, @Suppress("UNUSED_PARAMETER") dark: Color) : Color(regular.rgb, true) {
  companion object {
    @JvmField val GRAY: JBColor = JBColor(Color.GRAY, Color.GRAY)
    @JvmField val BLUE: JBColor = JBColor(Color.BLUE, Color(0x589DF6))
    @JvmField val BLACK: JBColor = JBColor(Color.BLACK, Color.WHITE)
    @JvmField val DARK_GRAY: JBColor = JBColor(Color.DARK_GRAY, Color.LIGHT_GRAY)

    /** The look and feel's colour of [name], or [default] when it has none. */
    @JvmStatic
    fun namedColor(name: String, default: Color): Color = javax.swing.UIManager.getColor(name) ?: default
  }

  /** A colour given as RGB numbers, light and dark. */
  constructor(regular: Int, dark: Int) : this(Color(regular), Color(dark))

  private var supplier: java.util.function.Supplier<out Color>? = null

  /** A colour read from [supplier] each time it is used. */
  constructor(supplier: java.util.function.Supplier<out Color>) : this(supplier.get(), supplier.get()) {
    this.supplier = supplier
  }

  override fun getRGB(): Int = supplier?.get()?.rgb ?: super.getRGB()
}
