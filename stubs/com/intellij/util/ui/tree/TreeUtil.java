// Stand-in for the host platform's TreeUtil: expanding, collapsing and selecting in a Swing tree.
package com.intellij.util.ui.tree;

import com.intellij.ui.tree.TreeVisitor;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.PromiseKt;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public final class TreeUtil {
  /** The tree's standard key actions are Swing's own here. */
  public static void installActions(JTree tree) {
  }

  /** Expands every row, the rows that appear as it goes included. */
  public static void expandAll(JTree tree) {
    for (int row = 0; row < tree.getRowCount(); row++) tree.expandRow(row);
  }

  /** Collapses every row deeper than [keepSelectionLevel] levels under the root (the root is level 0). */
  public static void collapseAll(JTree tree, int keepSelectionLevel) {
    for (int row = tree.getRowCount() - 1; row >= 0; row--) {
      TreePath path = tree.getPathForRow(row);
      int level = path.getPathCount() - 1;
      if (level >= keepSelectionLevel && (tree.isRootVisible() || level > 0)) tree.collapsePath(path);
    }
  }

  public static void selectPath(JTree tree, TreePath path, boolean center) {
    tree.makeVisible(path);
    tree.setSelectionPath(path);
    tree.scrollPathToVisible(path);
  }

  public static void selectPath(JTree tree, TreePath path) {
    selectPath(tree, path, true);
  }

  /** Walks the tree's model from its root as [visitor] says; a promise of the path it stopped at (null when none). */
  public static Promise<TreePath> promiseVisit(JTree tree, TreeVisitor visitor) {
    TreeModel model = tree.getModel();
    Object root = model.getRoot();
    return PromiseKt.resolvedPromise(root == null ? null : visit(model, new TreePath(root), visitor));
  }

  private static TreePath visit(TreeModel model, TreePath path, TreeVisitor visitor) {
    TreeVisitor.Action action = visitor.visit(path);
    if (action == TreeVisitor.Action.INTERRUPT) return path;
    if (action != TreeVisitor.Action.CONTINUE) return null;
    Object node = path.getLastPathComponent();
    for (int i = 0; i < model.getChildCount(node); i++) {
      TreePath childPath = path.pathByAddingChild(model.getChild(node, i));
      TreePath found = visit(model, childPath, visitor);
      if (found != null) return found;
    }
    return null;
  }

  /** The user object of [node] if it is a [type]. */
  public static <T> T getUserObject(Class<T> type, Object node) {
    Object object = node instanceof DefaultMutableTreeNode treeNode ? treeNode.getUserObject() : null;
    return type.isInstance(object) ? type.cast(object) : null;
  }

  public static <T> T getLastUserObject(Class<T> type, TreePath path) {
    return path == null ? null : getUserObject(type, path.getLastPathComponent());
  }
}
