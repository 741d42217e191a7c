// Stand-in for the host platform's StructureViewTreeElement: a structure-tree node standing for a value (usually a PSI element).
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.TreeElement;

public interface StructureViewTreeElement extends TreeElement {
  Object getValue();
}
