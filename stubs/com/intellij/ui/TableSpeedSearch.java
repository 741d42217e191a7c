// Stand-in for the host platform's TableSpeedSearch: finds the first cell of a table whose text matches what is typed, and selects its row.
package com.intellij.ui;

import javax.swing.JTable;

public class TableSpeedSearch {
  private final JTable myTable;
  private SpeedSearchComparator myComparator = new SpeedSearchComparator();

  private TableSpeedSearch(JTable table) {
    myTable = table;
  }

  public static TableSpeedSearch installOn(JTable table) {
    TableSpeedSearch search = new TableSpeedSearch(table);
    table.putClientProperty(TableSpeedSearch.class, search);
    return search;
  }

  public SpeedSearchComparator getComparator() {
    return myComparator;
  }

  public void setComparator(SpeedSearchComparator comparator) {
    myComparator = comparator;
  }

  /** Selects the first row with a cell matching [pattern]; returns it, or -1. */
  public int findAndSelect(String pattern) {
    for (int row = 0; row < myTable.getRowCount(); row++) {
      for (int column = 0; column < myTable.getColumnCount(); column++) {
        Object value = myTable.getValueAt(row, column);
        if (value instanceof String text && myComparator.matchingFragments(pattern, text)) {
          myTable.getSelectionModel().setSelectionInterval(row, row);
          return row;
        }
      }
    }
    return -1;
  }
}
