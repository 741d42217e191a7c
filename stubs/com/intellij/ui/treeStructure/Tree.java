// Stand-in for the host platform's Tree: a Swing tree.
package com.intellij.ui.treeStructure;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class Tree extends JTree {
  /** An empty tree (a bare root) whose rows have one height, so no row is measured before it is laid out. */
  public Tree() {
    super(new javax.swing.tree.DefaultTreeModel(new javax.swing.tree.DefaultMutableTreeNode()));
    setRowHeight(22);
    setLargeModel(true);
  }

  public Tree(TreeModel model) {
    super(model);
  }
}
