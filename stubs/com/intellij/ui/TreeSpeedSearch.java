// Stand-in for the host platform's TreeSpeedSearch: the speed search put on a tree, matching a row by the text a function gives its path.
package com.intellij.ui;

import com.intellij.ui.speedSearch.SpeedSearchSupply;

import javax.swing.JTree;
import javax.swing.tree.TreePath;
import java.util.function.Function;

public class TreeSpeedSearch extends SpeedSearchSupply {
  private final JTree myTree;
  private final Function<? super TreePath, String> myToString;

  public TreeSpeedSearch(JTree tree, Function<? super TreePath, String> toString) {
    myTree = tree;
    myToString = toString;
    installSupplyTo(tree);
  }

  /** Nothing is typed into a speed search in this headless host. */
  @Override
  public String getEnteredPrefix() {
    return null;
  }
}
