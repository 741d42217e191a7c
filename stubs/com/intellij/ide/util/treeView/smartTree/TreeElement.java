// Stand-in for the host platform's smart-tree TreeElement: a node of a structure tree.
package com.intellij.ide.util.treeView.smartTree;

public interface TreeElement {
  TreeElement[] getChildren();
}
