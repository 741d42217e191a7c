package com.jetbrains.rider.ui.components.table

import java.awt.Component
import java.awt.Dimension
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

/** A table header that shows nothing and takes no height. */
class TableEmptyHeaderCellRenderer : TableCellRenderer {
  private val empty = JLabel().apply { preferredSize = Dimension(0, 0) }

  override fun getTableCellRendererComponent(table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component = empty
}
