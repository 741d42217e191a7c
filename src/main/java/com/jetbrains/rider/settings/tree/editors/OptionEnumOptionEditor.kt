/*
 * Supplies the enum-specific parts of the shared EnumOptionEditor: the possible values, the entry
 * matching the option's stored number, its display text, and the number of the picked entry.
 * selected holds the pick between the base class's calls, and getCurrentValue() returns its number
 * for storing.
 */
package com.jetbrains.rider.settings.tree.editors

import com.jetbrains.rd.ide.model.CodeStyleEnumOption
import com.jetbrains.rd.ide.model.CodeStyleOptionBase
import com.jetbrains.rider.model.EnumWithValue
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListCellRenderer

/** Picks one value of an enum option from the popup. */
class OptionEnumOptionEditor : EnumOptionEditor<CodeStyleOptionBase, EnumWithValue?>() {
  /**
   * Null until an entry is chosen or set; while it is null, getCurrentValue() gives -1.
   */
  private var selected: EnumWithValue? = null

  override fun getSelectedValue(): EnumWithValue? = selected
  override fun setSelectedValue(value: EnumWithValue?) {
    selected = value
  }

  override fun fillModel(option: CodeStyleOptionBase) {
    (option as CodeStyleEnumOption).possibleValues.forEach { model.addElement(it) }
  }

  override fun getCurrentValue(option: CodeStyleOptionBase): EnumWithValue? {
    val enumOption = option as CodeStyleEnumOption
    // Matches by number, so a stored number missing from possibleValues yields null and therefore
    // an empty presentation.
    return enumOption.possibleValues.firstOrNull { it.value == enumOption.value.valueOrNull }
  }

  override fun getPresentation(option: CodeStyleOptionBase, currentValue: EnumWithValue?): String = currentValue?.presentation ?: ""

  override fun customizeSelectedValuePanel(option: CodeStyleOptionBase) {
    // Shows the picked entry rather than the stored value, so the panel follows the pick.
    selectedValuePanel.text = getPresentation(option, selected)
  }

  /**
   * Popup items are EnumWithValue entries, so the raw pick casts directly, and null stays null.
   */
  override fun convertSelectedValue(valueRaw: Any?): EnumWithValue? = valueRaw as EnumWithValue?

  override fun getCurrentValue(): Int = selected?.value ?: -1

  override fun getListCellRenderer(): ListCellRenderer<Any?> = object : DefaultListCellRenderer() {
    // Each list item shows its presentation; anything that is not an EnumWithValue falls back to
    // itself.
    override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean) =
      super.getListCellRendererComponent(list, (value as? EnumWithValue)?.presentation ?: value, index, isSelected, cellHasFocus)
  }
}
