// Stand-in for the host platform's TreeUtil: expanding, collapsing and selecting in a Swing tree.
package com.intellij.util.ui.tree;

import javax.swing.JTree;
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
}
