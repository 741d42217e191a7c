// Stand-in for the host platform's TreeUIHelper: speed search in trees is Swing's own prefix search here.
package com.intellij.ui;

import javax.swing.JTree;

public class TreeUIHelper {
  private static final TreeUIHelper ourInstance = new TreeUIHelper();

  public static TreeUIHelper getInstance() {
    return ourInstance;
  }

  public void installTreeSpeedSearch(JTree tree) {
  }
}
