package com.jetbrains.rider.ui

import com.intellij.util.ui.JBUI
import java.awt.Font
import javax.swing.JComponent

/** Styles the component as the title of a popup: bold, with room around it. */
fun <T : JComponent> T.customizeAsPopupTitle(): T = apply {
  font = font?.deriveFont(Font.BOLD)
  border = JBUI.Borders.empty(3, 8)
}
