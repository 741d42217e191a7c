/*
 * Renders list or combo cells as text produced by valuePrinter, keeping the default cell look.
 */
package com.jetbrains.rider.ui.components

import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import org.jetbrains.annotations.Nls

class SimpleListRenderer<T>(var valuePrinter: (T)-> @Nls String = { it?.toString() ?: "" }) : DefaultListCellRenderer() {

  override fun getListCellRendererComponent(
    list: JList<*>?,
    value: Any?,
    index: Int,
    isSelected: Boolean,
    cellHasFocus: Boolean
  ): Component {
    return super.getListCellRendererComponent(
      list,
      valuePrinter(value as T),
      index,
      isSelected,
      cellHasFocus
    )
  }
}
