package com.jetbrains.rider.settings.naming

import java.awt.Component
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

/** Draws a cell as the default renderer does, but never with the focus border. */
class DefaultTableCellRendererWithoutFocus : DefaultTableCellRenderer() {
  override fun getTableCellRendererComponent(table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component =
    super.getTableCellRendererComponent(table, value, isSelected, false, row, column)
}
