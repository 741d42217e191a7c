// Stand-in for the host platform's AbstractTreeModel: a tree model that keeps its listeners and tells them of changes.
package com.intellij.util.ui.tree;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners sit in a copy-on-write list, so one may be added or removed during a send; each
 * protected method builds one event for every listener.
 */
public abstract class AbstractTreeModel implements TreeModel {
  protected final List<TreeModelListener> listeners = new CopyOnWriteArrayList<>();

  @Override
  public void addTreeModelListener(TreeModelListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeTreeModelListener(TreeModelListener listener) {
    listeners.remove(listener);
  }

  protected void treeNodesChanged(TreePath path, int[] indices, Object[] children) {
    TreeModelEvent event = new TreeModelEvent(this, path, indices, children);
    for (TreeModelListener listener : listeners) listener.treeNodesChanged(event);
  }

  protected void treeNodesInserted(TreePath path, int[] indices, Object[] children) {
    TreeModelEvent event = new TreeModelEvent(this, path, indices, children);
    for (TreeModelListener listener : listeners) listener.treeNodesInserted(event);
  }

  protected void treeNodesRemoved(TreePath path, int[] indices, Object[] children) {
    TreeModelEvent event = new TreeModelEvent(this, path, indices, children);
    for (TreeModelListener listener : listeners) listener.treeNodesRemoved(event);
  }

  protected void treeStructureChanged(TreePath path, int[] indices, Object[] children) {
    TreeModelEvent event = new TreeModelEvent(this, path, indices, children);
    for (TreeModelListener listener : listeners) listener.treeStructureChanged(event);
  }
}
