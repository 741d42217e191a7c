// Stand-in for the host platform's JBUI: borders (unscaled in this host).
package com.intellij.util.ui

import javax.swing.BorderFactory
import javax.swing.border.Border

object JBUI {
  object Borders {
    @JvmStatic fun empty(offsets: Int): Border = BorderFactory.createEmptyBorder(offsets, offsets, offsets, offsets)
    @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createEmptyBorder(top, left, bottom, right)
  }
}
