package com.jetbrains.rider.ui.components

import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import kotlin.reflect.jvm.internal.impl.load.kotlin.JvmType
import org.jetbrains.annotations.Nls

/**
 * The default printer gives "" for any value that is not a JvmType.Object.
 */
class SimpleListRenderer<T>(var valuePrinter: (T)-> @Nls String = { (it as? JvmType.Object)?.toString() ?: "" }) : DefaultListCellRenderer() {

  override fun getListCellRendererComponent(
    list: JList<*>?,
    value: Any,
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
