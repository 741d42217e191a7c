/*
 * Row node of a table's row tree, mirroring the column node. It keeps its table and parent,
 * creates child rows from the table's row defaults and invalidates the table layout on each
 * addition, while its bounds come from the table.
 */
package app.tabular.paint;

import core.geom.Insets2;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A row: its length runs vertically, its top and bottom insets take part of it.
 */
final class RowImpl extends LayoutItem implements Row2 {
  private final Table table;
  private RowParent parent;

  RowImpl(Table table, RowParent parent, double length, double minLength, Insets2 insets) {
    this(table, length, minLength, insets);
    this.parent = parent;
  }

  RowImpl(Table table, double length, double minLength, Insets2 insets) {
    super(minLength, length, insets);
    this.table = table;
  }

  /**
   * Copies child rows recursively into the given table and reparents each copy; this copy's own
   * parent stays null until attach sets it.
   */
  RowImpl(Table table, RowImpl that) {
    super(that);
    this.table = table;
    for (int i = 0; i < that.children.size(); i++) {
      RowImpl c = new RowImpl(table, (RowImpl) that.children.get(i));
      children.add(c);
      c.parent = this;
    }
  }

  static void attach(RowImpl column, RowParent parent) {
    column.parent = parent;
  }

  /**
   * Only the top and bottom insets count, since a row's length runs vertically; a row with top 5
   * and bottom 3 gives 8.
   */
  double computeLength(Insets2 insets) {
    return insets.top + insets.bottom;
  }

  Table getGrid() {
    return table;
  }

  public Rectangle2D getBounds() {
    return Table.getRowBounds(table, this);
  }

  public RowParent getParent() {
    return parent;
  }

  public int getIndex() {
    return parent == null ? -1 : parent.getRows().indexOf(this);
  }

  public double getLength() {
    return super.getLength();
  }

  public Row2 addRow() {
    return addRow(children.size());
  }

  public Row2 addRow(int index) {
    RowImpl c = new RowImpl(table, this, table.getDefaultRowLength(), table.getDefaultRowMinLength(), table.getDefaultRowInsets());
    children.add(index, c);
    Table.invalidate(table);
    return c;
  }

  public int getRowCount() {
    return children.size();
  }

  public Row2 getRow(int index) {
    return (Row2) children.get(index);
  }

  public List getRows() {
    return unmodifiableChildren;
  }
}
