// Stand-in for the host platform's TreeTableCellRenderer: draws a tree table's tree column with a tree of its own.
package com.intellij.ui.treeStructure.treetable;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;

public class TreeTableCellRenderer implements TableCellRenderer {
  private final TreeTable myTreeTable;
  private final JTree myTree;

  public TreeTableCellRenderer(TreeTable treeTable, JTree tree) {
    myTreeTable = treeTable;
    myTree = tree;
  }

  public void setRootVisible(boolean rootVisible) {
    myTree.setRootVisible(rootVisible);
  }

  public void setShowsRootHandles(boolean showsRootHandles) {
    myTree.setShowsRootHandles(showsRootHandles);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    javax.swing.tree.TreePath path = myTreeTable.getTree().getPathForRow(row);
    Object node = path == null ? value : path.getLastPathComponent();
    // Returns the row's node as drawn by the tree's cell renderer, unlike the platform class,
    // which returns its own tree set to paint that row.
    return myTree.getCellRenderer().getTreeCellRendererComponent(myTree, node, isSelected, myTreeTable.getTree().isExpanded(row),
                                                                 myTree.getModel().isLeaf(node), row, hasFocus);
  }
}
