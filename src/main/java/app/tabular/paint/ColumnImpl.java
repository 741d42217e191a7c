/*
 * Column node of a table's column tree. It keeps its table and parent, and it creates child
 * columns from the table's default length, minimum length and insets. It invalidates the table
 * layout on each addition, and its bounds are computed by the table from the parent chain.
 */
package app.tabular.paint;

import core.geom.Insets2;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A column: its length runs horizontally, its left and right insets take part of it.
 */
final class ColumnImpl extends LayoutItem implements Column {
  private final Table table;
  private ColumnParent parent;

  ColumnImpl(Table table, ColumnParent parent, double length, double minLength, Insets2 insets) {
    this(table, length, minLength, insets);
    this.parent = parent;
  }

  ColumnImpl(Table table, double length, double minLength, Insets2 insets) {
    super(minLength, length, insets);
    this.table = table;
  }

  /**
   * Copies the child columns recursively into the given table and points each copy at its new
   * parent. This copy's own parent stays null until attach sets it, so getIndex gives -1
   * meanwhile.
   */
  ColumnImpl(Table table, ColumnImpl that) {
    super(that);
    this.table = table;
    for (int i = 0; i < that.children.size(); i++) {
      ColumnImpl c = new ColumnImpl(table, (ColumnImpl) that.children.get(i));
      children.add(c);
      c.parent = this;
    }
  }

  static void attach(ColumnImpl column, ColumnParent parent) {
    column.parent = parent;
  }

  double computeLength(Insets2 insets) {
    return insets.left + insets.right;
  }

  Table getGrid() {
    return table;
  }

  public Rectangle2D getBounds() {
    return Table.getColumnBounds(table, this);
  }

  public ColumnParent getParent() {
    return parent;
  }

  public int getIndex() {
    return parent == null ? -1 : parent.getColumns().indexOf(this);
  }

  public double getLength() {
    return super.getLength();
  }

  public Column addColumn() {
    return addColumn(children.size());
  }

  /**
   * index must lie between 0 and the child count, or List.add throws IndexOutOfBoundsException.
   */
  public Column addColumn(int index) {
    ColumnImpl c = new ColumnImpl(table, this, table.getDefaultColumnLength(), table.getDefaultColumnMinLength(), table.getDefaultColumnInsets());
    children.add(index, c);
    Table.invalidate(table);
    return c;
  }

  public int getColumnCount() {
    return children.size();
  }

  public Column getColumn(int index) {
    return (Column) children.get(index);
  }

  public List getColumns() {
    return unmodifiableChildren;
  }
}
