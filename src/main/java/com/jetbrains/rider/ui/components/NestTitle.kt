/*
 * Shows a breadcrumb-style title in one MigLayout row, exposed through panel and view, and
 * rebuilds its child labels whenever labels is assigned.
 */
package com.jetbrains.rider.ui.components

import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.jetbrains.rider.ui.components.base.Viewable
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.Border
import net.miginfocom.swing.MigLayout

/**
 * Title made of several labels separated by a "›" sign.
 */
class NestTitle : Viewable<JComponent> {

  private val iconFont: JBFont = JBUI.Fonts.label()
  private val titleFont: JBFont = JBUI.Fonts.label().asBold()

  val panel = JPanel(MigLayout("ins 0, gap 3"))
  override val view: JPanel
    get() = panel

  var border: Border? = null
    set(value) {
      field = value
      // The border is kept in the field and also applied to the panel.
      panel.border = value
    }

  var labels: Array<String> = arrayOf("")
    set(value) {
      field = value
      // Old children are cleared first, so each assignment shows only the new array.
      panel.removeAll()
      value.forEachIndexed { index, text ->
        val label = JLabel(text).apply { font = titleFont }
        panel.add(label)
        // Separators go only between entries: ["A", "B", "C"] adds five components, A › B › C.
        if (index < value.size - 1) {
          val icon = JLabel("›").apply { font = iconFont }
          panel.add(icon, "al center")
        }
      }
      // revalidate and repaint are needed after children are swapped on a panel that is already
      // showing.
      panel.revalidate()
      panel.repaint()
    }
}
