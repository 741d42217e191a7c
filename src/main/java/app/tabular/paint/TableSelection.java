package app.tabular.paint;

/**
 * The selection of the rows and columns of tables: a selected column carries the flag that
 * isHidden reads.
 */
final class TableSelection {
  void setSelected(Column column, boolean sel) {
    ((LayoutItem) column).setHidden(sel);
  }

  void setSelected(Row2 row, boolean sel) {
    ((LayoutItem) row).setHidden(sel);
  }
}
