/*
 * A TreeTable that picks the cell renderer and editor for each cell from that column's ColumnInfo,
 * using the tree node shown in that row. Speed search matches rows by the text the supplied
 * converter produces for each path.
 */
package com.jetbrains.rider.settings.tree

import com.intellij.application.options.codeStyle.SpeedSearchHelper
import com.intellij.ui.SpeedSearchComparator
import com.intellij.ui.TreeTableSpeedSearch
import com.intellij.ui.treeStructure.treetable.TreeTable
import com.intellij.ui.treeStructure.treetable.TreeTableCellRenderer
import com.intellij.ui.treeStructure.treetable.TreeTableModel
import com.intellij.util.ui.ColumnInfo
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer
import javax.swing.tree.TreePath

class CodeStyleTreeTable(private val columns: Array<ColumnInfo<Any, Any>>,
                         treeTableModel: TreeTableModel,
                         toStringConverter: ((TreePath) -> String)?) : TreeTable(treeTableModel) {
  private val speedSearch = TreeTableSpeedSearch(this, toStringConverter)

  init {
    speedSearch.comparator = SpeedSearchComparator(false)
  }

  /**
   * The renderer's tree gets the same hidden root and visible root handles as the table, so
   * top-level options show expand handles.
   */
  public override fun createTableRenderer(treeTableModel: TreeTableModel): TreeTableCellRenderer =
    super.createTableRenderer(treeTableModel).also {
      it.setRootVisible(false)
      it.setShowsRootHandles(true)
    }

  /**
   * If a row has no tree path, this falls back to the default renderer. Otherwise column must be a
   * valid index into columns.
   */
  override fun getCellRenderer(row: Int, column: Int): TableCellRenderer =
    tree.getPathForRow(row)?.let { path ->
      columns[column].getRenderer(path.lastPathComponent)
    } ?: super.getCellRenderer(row, column)

  override fun getCellEditor(row: Int, column: Int): TableCellEditor =
    tree.getPathForRow(row)?.let { path ->
      columns[column].getEditor(path.lastPathComponent)
    } ?: super.getCellEditor(row, column)

  /**
   * Wraps the same speed search instance that was configured in init.
   */
  val searchHelper = SpeedSearchHelper(speedSearch)
}
