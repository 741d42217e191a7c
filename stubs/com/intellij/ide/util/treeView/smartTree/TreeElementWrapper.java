// Stand-in for the host platform's TreeElementWrapper: the tree node the structure view shows for a tree element;
// navigating it navigates its element when that can.
package com.intellij.ide.util.treeView.smartTree;

import com.intellij.pom.Navigatable;

public class TreeElementWrapper implements Navigatable {
  private final TreeElement myValue;

  public TreeElementWrapper(TreeElement value) {
    myValue = value;
  }

  public TreeElement getValue() {
    return myValue;
  }

  @Override
  public void navigate(boolean requestFocus) {
    if (myValue instanceof Navigatable) ((Navigatable)myValue).navigate(requestFocus);
  }

  @Override
  public boolean canNavigate() {
    return myValue instanceof Navigatable && ((Navigatable)myValue).canNavigate();
  }

  @Override
  public boolean canNavigateToSource() {
    return myValue instanceof Navigatable && ((Navigatable)myValue).canNavigateToSource();
  }
}
