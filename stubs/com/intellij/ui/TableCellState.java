// Stand-in for the host platform's TableCellState: the look of a table cell (selected, focused, its colours), given to the cell's component.
package com.intellij.ui;

import javax.swing.JTable;
import java.awt.Color;
import java.awt.Component;

public class TableCellState {
  private Color myForeground;
  private Color myBackground;
  private boolean myFocused;

  public void collectState(JTable table, boolean isSelected, boolean hasFocus, int row, int column) {
    myFocused = hasFocus;
    if (table == null) return;
    myForeground = isSelected ? table.getSelectionForeground() : table.getForeground();
    myBackground = isSelected ? table.getSelectionBackground() : table.getBackground();
  }

  public void updateRenderer(Component renderer) {
    if (myForeground != null) renderer.setForeground(myForeground);
    if (myBackground != null) renderer.setBackground(myBackground);
  }

  public boolean isFocused() {
    return myFocused;
  }
}
