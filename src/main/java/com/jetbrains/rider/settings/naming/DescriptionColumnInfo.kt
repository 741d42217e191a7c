/*
 * Supplies the description column of the naming tree table: a NamingTreeNode row shows its model's
 * description, and any other object shows its toString, all drawn by one shared renderer.
 */
package com.jetbrains.rider.settings.naming

import com.intellij.ui.treeStructure.treetable.TreeTableModel
import com.intellij.util.ui.ColumnInfo
import com.jetbrains.rider.settings.RiderSettingsBundle
import javax.swing.table.TableCellRenderer

internal class DescriptionColumnInfo : ColumnInfo<Any, Any>(RiderSettingsBundle.message("column.name.description")) {
  private val myRenderer = DefaultTableCellRendererWithoutFocus()

  override fun getRenderer(o: Any): TableCellRenderer {
    return myRenderer
  }

  override fun valueOf(o: Any): Any {
    if (o is NamingTreeNode) {
      return o.model.description
    }
    return o.toString()
  }

  /**
   * Reporting TreeTableModel as the column class makes this the column that draws the tree itself.
   */
  override fun getColumnClass(): Class<*> {
    return TreeTableModel::class.java
  }
}
