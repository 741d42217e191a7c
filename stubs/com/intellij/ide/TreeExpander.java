// Stand-in for the host platform's TreeExpander: what the expand-all and collapse-all actions do to a view.
package com.intellij.ide;

public interface TreeExpander {
  void expandAll();

  boolean canExpand();

  void collapseAll();

  boolean canCollapse();
}
