/*
 * Builds a small TreeTable over a hand-made model and checks two layout helpers. expandTree opens
 * nested levels that only become rows once their parents are expanded. fitColumnWidthPercent fixes
 * a column's min and max width to a percentage of the table width, after subtracting the
 * horizontal gaps between columns. The width only takes effect once the table is resized on the
 * event thread, which is why the sizing check waits on that thread before reading the column.
 */
package com.jetbrains.rider.settings.util

import com.intellij.ui.treeStructure.treetable.TreeTable
import com.intellij.ui.treeStructure.treetable.TreeTableModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.Dimension
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/** The code-style tree's layout helpers: every level expanded, a column sized to a share of the table less the gaps between columns. */
class TreeUtilTest {
  /**
   * A minimal tree-table model. Column 0 is the tree column because its class is TreeTableModel,
   * every cell shows its own node, and no cell can be edited.
   */
  private class Model(root: DefaultMutableTreeNode) : DefaultTreeModel(root), TreeTableModel {
    override fun getColumnCount() = 3
    override fun getColumnName(column: Int) = "c$column"
    override fun getColumnClass(column: Int): Class<*> = if (column == 0) TreeTableModel::class.java else String::class.java
    override fun getValueAt(node: Any?, column: Int): Any? = node
    override fun isCellEditable(node: Any?, column: Int) = false
    override fun setValueAt(aValue: Any?, node: Any?, column: Int) {}
  }

  /**
   * The hidden root has two children, Braces and Spaces. Braces holds Types, which holds Class and
   * Struct. While collapsed, only the root's two children are rows.
   */
  private fun table(): TreeTable {
    val root = DefaultMutableTreeNode("root")
    val braces = DefaultMutableTreeNode("Braces").also { root.add(it) }
    val inner = DefaultMutableTreeNode("Types").also { braces.add(it) }
    inner.add(DefaultMutableTreeNode("Class"))
    inner.add(DefaultMutableTreeNode("Struct"))
    root.add(DefaultMutableTreeNode("Spaces"))
    return TreeTable(Model(root)).apply { setRootVisible(false) }
  }

  @Test
  fun `expanding the tree opens the levels that appear as rows are expanded`() {
    val table = table()
    assertEquals(2, table.rowCount)
    // Fully expanded, the rows are Braces, Types, Class, Struct and Spaces, which makes five.
    TreeUtil.expandTree(table.tree)
    assertEquals(5, table.rowCount)
  }

  @Test
  fun `a column gets its share of the width left after one gap between each two columns`() {
    val table = table()
    table.intercellSpacing = Dimension(2, 2)
    TreeUtil.fitColumnWidthPercent(1, table, 25, resizable = false)
    SwingUtilities.invokeAndWait { table.setSize(404, 100) }
    // This empty task runs only after everything queued before it, including any work the resize
    // scheduled, so the widths are read once that work is done.
    SwingUtilities.invokeAndWait { }
    // 404 less two gaps of 2 is 400, a quarter of it 100
    assertEquals(100, table.columnModel.getColumn(1).maxWidth)
    assertEquals(100, table.columnModel.getColumn(1).minWidth)
  }
}
