package com.jetbrains.rider.settings.tree.columns

import com.intellij.ui.treeStructure.treetable.TreeTableModel
import com.intellij.util.ui.ColumnInfo

/** The tree column: each row shows its node, drawn by the tree's renderer. */
class TitleColumnInfo : ColumnInfo<Any, Any>("TITLE") {
  override fun valueOf(item: Any): Any = item

  override fun getColumnClass(): Class<*> = TreeTableModel::class.java
}
