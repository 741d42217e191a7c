/*
 * Renders a severity cell as a coloured label that looks like a combo box, using the
 * possible-value entry whose number equals the severity's current value. Two labels are built once
 * and changed on every call: an enabled one for editable severities, and a dimmed, disabled one
 * for read-only or unmatched values. Anything that is not a Severity gets a blank panel in the
 * table's background. Selection and focus do not change how a cell looks.
 */
package com.jetbrains.rider.settings.tree.renderers

import com.intellij.ui.components.JBComboBoxLabel
import com.jetbrains.rider.model.RdColor
import com.jetbrains.rider.model.Severity
import com.jetbrains.rider.model.SeverityElement
import com.jetbrains.rider.settings.RiderSettingsBundle
import com.jetbrains.rider.settings.util.ColorUtil
import java.awt.Color
import java.awt.Component
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

class NodeNotifyRenderer : TableCellRenderer {
  private val myEnumRenderer: JBComboBoxLabel
  private val myReadonlyRenderer: JBComboBoxLabel
  private val myEmptyLabel: JPanel
  private val colorUtil: ColorUtil

  init {
    colorUtil = ColorUtil()
    myEnumRenderer = JBComboBoxLabel()
    myEnumRenderer.setEnabled(true)
    myEnumRenderer.setHorizontalAlignment(0)
    myEnumRenderer.setRegularIcon()
    myReadonlyRenderer = JBComboBoxLabel()
    myReadonlyRenderer.setEnabled(false)
    myReadonlyRenderer.setHorizontalAlignment(0)
    myReadonlyRenderer.setSelectionIcon()
    val color = myReadonlyRenderer.getForeground()
    // Halves the foreground alpha to dim read-only text. For example, alpha 255 becomes
    // round(127.5) = 128.
    myReadonlyRenderer.setForeground(Color(color.red, color.green, color.blue, Math.round(color.alpha * 0.5).toInt()))
    myEmptyLabel = JPanel()
  }

  override fun getTableCellRendererComponent(
    table: JTable, value: Any?, isSelected: Boolean,
    hasFocus: Boolean, row: Int, column: Int
  ): Component {
    val background: Color = table.getBackground()
    return renderComponent(value, background)
  }

  private fun renderComponent(value: Any?, background: Color): Component {
    if (value is Severity) {
      val severityElement: SeverityElement? = findSeverityElement(value)
      return if (severityElement != null) {
        val text: String? = severityElement.value.presentation
        val rdColor: RdColor = severityElement.color
        val color = Color(rdColor.r, rdColor.g, rdColor.b, rdColor.a)
        // Both branches take the element's colour through colorUtil. The read-only branch also
        // passes 0.5.
        if (value.isEnabled) {
          myEnumRenderer.setText(text)
          myEnumRenderer.setBackground(colorUtil.convertColor(color))
          myEnumRenderer
        } else {
          myReadonlyRenderer.setText(text)
          myReadonlyRenderer.setBackground(colorUtil.convertColor(color, 0.5))
          return myReadonlyRenderer
        }
      } else {
        // No matching element: the text is replaced and the background is reset to the table's
        // background.
        myReadonlyRenderer.setText(RiderSettingsBundle.message("label.unknown"))
        myReadonlyRenderer.setBackground(background)
        myReadonlyRenderer
      }
    }
    myEmptyLabel.setBackground(background)
    return myEmptyLabel
  }

  /**
   * Scans the elements in order and returns the first whose numeric value equals the current one.
   * When the current value is null nothing matches, so the cell shows the unknown label.
   */
  private fun findSeverityElement(severity: Severity): SeverityElement? {
    val current: Int? = severity.value.valueOrNull as Int?
    val possibleValues = severity.possibleValues as List<SeverityElement>
    for (possibleValue in possibleValues) {
      val value = possibleValue.value.value
      if (current != null && value == current) {
        return possibleValue
      }
    }
    return null
  }
}
