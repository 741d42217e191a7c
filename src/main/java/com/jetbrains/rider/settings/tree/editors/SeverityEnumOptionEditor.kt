/*
 * Works like the enum option editor, but over a Severity whose possible values are SeverityElement
 * entries. Each entry's inner value supplies the number compared with the stored severity and the
 * presentation that is shown.
 */
package com.jetbrains.rider.settings.tree.editors

import com.jetbrains.rider.model.Severity
import com.jetbrains.rider.model.SeverityElement
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListCellRenderer

/** Picks the severity of the inspection tied to an option from the popup. */
class SeverityEnumOptionEditor : EnumOptionEditor<Severity, SeverityElement?>() {
  /**
   * Null until an entry is chosen or set; while it is null, getCurrentValue() gives -1.
   */
  private var selected: SeverityElement? = null

  override fun getSelectedValue(): SeverityElement? = selected
  override fun setSelectedValue(value: SeverityElement?) {
    selected = value
  }

  override fun fillModel(option: Severity) {
    option.possibleValues.forEach { model.addElement(it) }
  }

  /**
   * Compares the stored number with each entry's inner number; when nothing matches, the result is
   * null and the presentation is empty.
   */
  override fun getCurrentValue(option: Severity): SeverityElement? = option.possibleValues.firstOrNull { it.value.value == option.value.valueOrNull }

  override fun getPresentation(option: Severity, currentValue: SeverityElement?): String = currentValue?.value?.presentation ?: ""

  override fun customizeSelectedValuePanel(option: Severity) {
    // Shows the picked entry rather than the stored severity, so the panel follows the pick.
    selectedValuePanel.text = getPresentation(option, selected)
  }

  /**
   * Popup items are SeverityElement entries, so the raw pick casts directly.
   */
  override fun convertSelectedValue(valueRaw: Any?): SeverityElement? = valueRaw as SeverityElement?

  override fun getCurrentValue(): Int = selected?.value?.value ?: -1

  override fun getListCellRenderer(): ListCellRenderer<Any?> = object : DefaultListCellRenderer() {
    // Each list item shows its inner presentation; anything else falls back to itself.
    override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean) =
      super.getListCellRendererComponent(list, (value as? SeverityElement)?.value?.presentation ?: value, index, isSelected, cellHasFocus)
  }
}
