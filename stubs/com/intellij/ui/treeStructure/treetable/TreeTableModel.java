// Stand-in for the host platform's TreeTableModel: a tree whose nodes have a value in each column; a column of this class shows the tree itself.
package com.intellij.ui.treeStructure.treetable;

import javax.swing.tree.TreeModel;

public interface TreeTableModel extends TreeModel {
  int getColumnCount();

  String getColumnName(int column);

  Class<?> getColumnClass(int column);

  Object getValueAt(Object node, int column);

  boolean isCellEditable(Object node, int column);

  void setValueAt(Object aValue, Object node, int column);

  /** Tells the model the tree that shows it. */
  default void setTree(javax.swing.JTree tree) {
  }
}
