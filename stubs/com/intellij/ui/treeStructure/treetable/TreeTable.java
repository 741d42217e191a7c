// Stand-in for the host platform's TreeTable: a table whose rows are the visible rows of a tree over a TreeTableModel, each column showing the node's value in that column.
package com.intellij.ui.treeStructure.treetable;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

public class TreeTable extends JTable {
  private final TreeTableModel myTableModel;
  private final JTree myTree;
  private final AbstractTableModel myRows;

  public TreeTable(TreeTableModel treeTableModel) {
    myTableModel = treeTableModel;
    myTree = new JTree(treeTableModel);
    treeTableModel.setTree(myTree);
    myRows = new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return myTree.getRowCount();
      }

      @Override
      public int getColumnCount() {
        return myTableModel.getColumnCount();
      }

      @Override
      public String getColumnName(int column) {
        return myTableModel.getColumnName(column);
      }

      @Override
      public Class<?> getColumnClass(int column) {
        return myTableModel.getColumnClass(column);
      }

      @Override
      public Object getValueAt(int row, int column) {
        return myTableModel.getValueAt(nodeAt(row), column);
      }

      @Override
      public boolean isCellEditable(int row, int column) {
        return myTableModel.isCellEditable(nodeAt(row), column);
      }

      @Override
      public void setValueAt(Object value, int row, int column) {
        myTableModel.setValueAt(value, nodeAt(row), column);
      }
    };
    setModel(myRows);
    myTree.addTreeExpansionListener(new TreeExpansionListener() {
      @Override
      public void treeExpanded(TreeExpansionEvent event) {
        myRows.fireTableDataChanged();
      }

      @Override
      public void treeCollapsed(TreeExpansionEvent event) {
        myRows.fireTableDataChanged();
      }
    });
    treeTableModel.addTreeModelListener(new TreeModelListener() {
      @Override
      public void treeNodesChanged(TreeModelEvent e) {
        myRows.fireTableDataChanged();
      }

      @Override
      public void treeNodesInserted(TreeModelEvent e) {
        myRows.fireTableDataChanged();
      }

      @Override
      public void treeNodesRemoved(TreeModelEvent e) {
        myRows.fireTableDataChanged();
      }

      @Override
      public void treeStructureChanged(TreeModelEvent e) {
        myRows.fireTableDataChanged();
      }
    });
  }

  private Object nodeAt(int row) {
    TreePath path = myTree.getPathForRow(row);
    return path == null ? null : path.getLastPathComponent();
  }

  public JTree getTree() {
    return myTree;
  }

  public TreeTableModel getTableModel() {
    return myTableModel;
  }

  public boolean isRootVisible() {
    return myTree.isRootVisible();
  }

  public void setRootVisible(boolean visible) {
    myTree.setRootVisible(visible);
    myRows.fireTableDataChanged();
  }

  public void setShowsRootHandles(boolean newValue) {
    myTree.setShowsRootHandles(newValue);
  }

  /** The tree column (the one of class TreeTableModel) is drawn by the tree's renderer; the others as a table draws them. */
  @Override
  public javax.swing.table.TableCellRenderer getCellRenderer(int row, int column) {
    if (myTableModel.getColumnClass(column) == TreeTableModel.class) return createTableRenderer(myTableModel);
    return super.getCellRenderer(row, column);
  }

  /** The renderer of the tree column: a tree of its own over the same model, drawing each row's node. */
  public TreeTableCellRenderer createTableRenderer(TreeTableModel treeTableModel) {
    JTree tree = new JTree(treeTableModel);
    tree.setCellRenderer(myTree.getCellRenderer());
    return new TreeTableCellRenderer(this, tree);
  }

  /** The selection mode of the rows (single, single interval or multiple intervals). */
  public int getSelectionMode() {
    return getSelectionModel().getSelectionMode();
  }

  /** Draws the nodes of the tree column. */
  public void setTreeCellRenderer(javax.swing.tree.TreeCellRenderer renderer) {
    myTree.setCellRenderer(renderer);
  }
}
