// Stand-in for the host platform's TreeBuilderUtil: the expanded and selected paths under a node of a Swing tree.
package com.intellij.ide.util.treeView;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import java.util.List;

public final class TreeBuilderUtil {
  /** Adds the expanded paths under [node] to [pathsToExpand] and the selected ones to [selectionPaths] (their user objects if [storeElementsOnly]). */
  public static void storePaths(JTree tree, DefaultMutableTreeNode node, List<Object> pathsToExpand, List<Object> selectionPaths, boolean storeElementsOnly) {
    TreePath path = new TreePath(node.getPath());
    Object stored = storeElementsOnly ? node.getUserObject() : path;
    if (tree.isPathSelected(path)) selectionPaths.add(stored);
    if (!tree.isExpanded(path)) return;
    pathsToExpand.add(stored);
    for (int i = 0; i < node.getChildCount(); i++) {
      if (node.getChildAt(i) instanceof DefaultMutableTreeNode child) storePaths(tree, child, pathsToExpand, selectionPaths, storeElementsOnly);
    }
  }
}
