// Stand-in for the host platform's CheckboxTreeBase: a tree of check box nodes; changing a node's state tells the listeners.
package com.intellij.ui;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import java.util.ArrayList;
import java.util.List;

public class CheckboxTreeBase extends JTree {
  private final List<CheckboxTreeListener> myListeners = new ArrayList<>();

  public CheckboxTreeBase(CheckedTreeNode root) {
    super(new DefaultTreeModel(root));
  }

  /** A tree drawn by [renderer], its root hidden: the root's children are its first rows. */
  public CheckboxTreeBase(CheckboxTree.CheckboxTreeCellRenderer renderer, CheckedTreeNode root) {
    this(root);
    setCellRenderer(renderer);
    setRootVisible(false);
    setShowsRootHandles(true);
  }

  public void addCheckboxTreeListener(CheckboxTreeListener listener) {
    myListeners.add(listener);
  }

  public void setNodeState(CheckedTreeNode node, boolean checked) {
    if (node.isChecked() == checked) return;
    node.setChecked(checked);
    ((DefaultTreeModel)getModel()).nodeChanged(node);
    for (CheckboxTreeListener listener : myListeners) listener.nodeStateChanged(node);
  }
}
