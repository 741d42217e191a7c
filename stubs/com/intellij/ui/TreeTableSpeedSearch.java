// Stand-in for the host platform's TreeTableSpeedSearch: finds the first row of a tree table whose text matches what is typed.
package com.intellij.ui;

import com.intellij.ui.treeStructure.treetable.TreeTable;

import javax.swing.tree.TreePath;
import java.util.function.Function;

public class TreeTableSpeedSearch {
  private final TreeTable myTable;
  private final Function<? super TreePath, String> myToString;
  private SpeedSearchComparator myComparator = new SpeedSearchComparator();

  public TreeTableSpeedSearch(TreeTable table, Function<? super TreePath, String> toString) {
    myTable = table;
    myToString = toString != null ? toString : path -> String.valueOf(path.getLastPathComponent());
  }

  public TreeTable getComponent() {
    return myTable;
  }

  public SpeedSearchComparator getComparator() {
    return myComparator;
  }

  public void setComparator(SpeedSearchComparator comparator) {
    myComparator = comparator;
  }

  /** Selects the first row matching [pattern]; returns it, or -1. */
  public int findAndSelect(String pattern) {
    for (int row = 0; row < myTable.getTree().getRowCount(); row++) {
      TreePath path = myTable.getTree().getPathForRow(row);
      if (path != null && myComparator.matchingFragments(pattern, myToString.apply(path))) {
        myTable.getSelectionModel().setSelectionInterval(row, row);
        return row;
      }
    }
    return -1;
  }
}
