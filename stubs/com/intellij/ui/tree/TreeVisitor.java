// Stand-in for the host platform's TreeVisitor: says, for each path of a tree walk, where the walk goes on.
package com.intellij.ui.tree;

import javax.swing.tree.TreePath;

public interface TreeVisitor {
  Action visit(TreePath path);

  enum Action {
    /** The walk ends at this path, which is its result. */
    INTERRUPT,
    /** The walk goes on into this path's children. */
    CONTINUE,
    /** The walk goes on with the next sibling. */
    SKIP_CHILDREN
  }
}
