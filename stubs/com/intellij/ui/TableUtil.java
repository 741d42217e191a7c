// Stand-in for the host platform's TableUtil: keeps a table's selection in view (this headless host draws nothing to scroll).
package com.intellij.ui;

import javax.swing.JTable;

public final class TableUtil {
  private TableUtil() {
  }

  public static void updateScroller(JTable table) {
    table.revalidate();
  }

  public static void scrollSelectionToVisible(JTable table) {
    int row = table.getSelectedRow();
    if (row >= 0) table.scrollRectToVisible(table.getCellRect(row, 0, true));
  }
}
