package com.jetbrains.rider.settings.util

import com.intellij.ui.treeStructure.treetable.TreeTable
import com.jetbrains.rd.swing.sizeProperty
import com.jetbrains.rd.swing.visibleProperty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rd.util.reactive.whenTrue
import javax.swing.JTree

object TreeUtil {

  /**
   * Expanding a row can add new rows below it, so rows are re-expanded until a full pass leaves
   * the row count unchanged.
   */
  fun expandTree(tree: JTree) {
    var expanded = 0
    while (true) {
      val rows = tree.rowCount
      if (expanded == rows) break
      expanded = rows
      for (row in 0..rows - 1) tree.expandRow(row)
    }
  }

  /**
   * @param column column for which adjust with
   * @param desiredWidth fixed desired width
   *        the computed width is capped at this value
   * @param resizable use preferred width if true, otherwise fixes min and max width
   */
  fun fitColumnWidth(column: Int, table: TreeTable, desiredWidth: Int? = null, resizable: Boolean = true) {
    val tableColumn = table.columnModel.getColumn(column)
    val minWidth = tableColumn.getMinWidth()
    val maxWidth = tableColumn.getMaxWidth()
    var width = minWidth

    // Width starts at the column's minimum and grows to the widest rendered cell plus
    // intercellSpacing, never above maxWidth.
    for (i in 0..table.rowCount - 1) {
      val renderer = table.getCellRenderer(i, column)
      val component = table.prepareRenderer(renderer, i, column)
      width = Math.max(width, component.preferredSize.width + table.intercellSpacing.width)
      if (width >= maxWidth) {
        width = maxWidth
      }
    }
    // desiredWidth only caps the measured width; it never widens a column beyond its content.
    if (desiredWidth != null && width > desiredWidth) {
      width = desiredWidth
    }
    if (resizable) {
      tableColumn.preferredWidth = width
    }
    else {
      tableColumn.minWidth = width
      tableColumn.maxWidth = width
    }
  }

  fun fitColumnWidthPercent(column: Int, table: TreeTable, desiredWidthPrc: Int, resizable: Boolean = true) {
    // Waits until the table is visible and has a nonzero width, because a zero width would yield a
    // zero column width; returning true stops the size subscription.
    table.visibleProperty().whenTrue(Lifetime.Eternal) { lf ->
      table.sizeProperty().adviseUntil(lf) { size ->
        if (size.width > 0) {
          val tableColumn = table.columnModel.getColumn(column)
          // One spacing between each two columns, so with spacing 1 and 3 columns the total is
          // width minus 2.
          val totalWidth = table.width - (table.intercellSpacing.width * (table.columnCount - 1))
          // Multiplication runs first: a total of 250 at 30 percent gives 250*30/100 = 75.
          val width = totalWidth * desiredWidthPrc / 100
          val maxWidth = tableColumn.getMaxWidth()

          val finalWidth = if (width >= maxWidth) maxWidth else width

          if (resizable) {
            tableColumn.preferredWidth = finalWidth
          }
          else {
            tableColumn.minWidth = finalWidth
            tableColumn.maxWidth = finalWidth
          }
          true
        }
        else false
      }
    }
  }
}
