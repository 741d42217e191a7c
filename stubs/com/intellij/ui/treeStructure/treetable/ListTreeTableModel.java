// Stand-in for the host platform's ListTreeTableModel: a tree of nodes shown in columns, each column a ColumnInfo over the node.
package com.intellij.ui.treeStructure.treetable;

import com.intellij.util.ui.ColumnInfo;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class ListTreeTableModel extends DefaultTreeModel implements TreeTableModel {
  private ColumnInfo[] myColumns;

  public ListTreeTableModel(TreeNode root, ColumnInfo[] columns) {
    super(root);
    myColumns = columns;
  }

  public ColumnInfo[] getColumns() {
    return myColumns;
  }

  public void setColumns(ColumnInfo[] columns) {
    myColumns = columns;
    nodeStructureChanged((TreeNode)getRoot());
  }

  @Override
  public int getColumnCount() {
    return myColumns.length;
  }

  @Override
  public String getColumnName(int column) {
    return myColumns[column].getName();
  }

  @Override
  public Class<?> getColumnClass(int column) {
    return myColumns[column].getColumnClass();
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object getValueAt(Object node, int column) {
    return myColumns[column].valueOf(node);
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean isCellEditable(Object node, int column) {
    return myColumns[column].isCellEditable(node);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setValueAt(Object aValue, Object node, int column) {
    myColumns[column].setValue(node, aValue);
    if (node instanceof TreeNode treeNode) nodeChanged(treeNode);
  }
}
