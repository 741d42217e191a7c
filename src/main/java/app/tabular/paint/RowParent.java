package app.tabular.paint;

import java.util.List;

/**
 * Something that holds rows: the grid or a row with nested rows.
 */
public interface RowParent {
  Row2 addRow();

  Row2 addRow(int index);

  int getRowCount();

  Row2 getRow(int index);

  List getRows();
}
