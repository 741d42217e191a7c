/*
 * Holds the top-level rows and columns of one table in two lists, each exposed through a read-only
 * view, plus the table's outer insets. Adding a row or column resizes the table. The code measures
 * the margins across the new item's direction before and after the insert, and grows the table by
 * the change plus the new item's length. Every method that resizes or moves a node first switches
 * off the table's updating flag and restores it in a finally block, even when an exception is
 * thrown. fitRow and fitColumn clamp a node into a leaf row or column. rowsOf and columnsOf hand
 * the live lists to same-package code.
 */
package app.tabular.paint;

import core.geom.Insets2;
import app.graph.Node2;
import app.nodes.Canvas;
import app.nodes.GraphObject;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 默认Group 子类
 */
final class Grid implements Group {
  private final app.tabular.paint.Table table;
  private final List rows;
  /**
   * The read-only view wraps the same list, so it always shows later inserts and moves.
   */
  private final List unmodifiableRows;
  private final List columns;
  private final List unmodifiableColumns;

  private Insets2 insets;

  /**
   * create a default grid with one row and one column
   */
  Grid(
    app.tabular.paint.Table table,
    double columnLength,
    double rowLength,
    double columnMinLength,
    double rowMinLength,
    Insets2 columnInsets,
    Insets2 rowInsets
  ) {
    // The grid starts with exactly one row and one column built from the given lengths. Its insets
    // start at the table defaults.
    this.table = table;
    rows = new ArrayList();
    unmodifiableRows = Collections.unmodifiableList(rows);
    rows.add(new RowImpl(table, this, rowLength, rowMinLength, rowInsets));
    columns = new ArrayList();
    columns.add(new ColumnImpl(table, this, columnLength, columnMinLength, columnInsets));
    unmodifiableColumns = Collections.unmodifiableList(columns);

    insets = Table.defaultInsets();
  }
  
  /**
   * copies indicated source grid
   */
  Grid(
    app.tabular.paint.Table table,
    Grid that
  ) {
    this.table = table;

    // Each source row and column is rebuilt with its copy constructor, added in the same order,
    // and passed to attach with this grid. The insets object is shared by reference, not copied.
    RowImpl row;
    rows = new ArrayList(that.rows.size());
    unmodifiableRows = Collections.unmodifiableList(rows);
    for (Iterator it = that.rows.iterator(); it.hasNext();) {
      row = new RowImpl(table, (RowImpl)it.next());
      rows.add(row);
      RowImpl.attach(row, this);
    }
    
    ColumnImpl column;
    columns = new ArrayList(that.columns.size());
    unmodifiableColumns = Collections.unmodifiableList(columns);
    for (Iterator it = that.columns.iterator(); it.hasNext();) {
      column = new ColumnImpl(table, (ColumnImpl)it.next());
      columns.add(column);
      ColumnImpl.attach(column, this);
    }

    insets = that.insets;
  }
  
  public app.tabular.paint.Table getGraph() {
    return table;
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // implementation of interface Group
  ////////////////////////////////////////////////////////////////////////////

  public int getRowCount() {
    return rows.size();
  }

  public Row2 getRow(int index) {
    return (Row2)rows.get(index);
  }

  public Row2 getRowAt(Node2 node) {
    // checkNode runs before the membership test. A node that is not in the table gives null
    // instead of a row.
    app.tabular.paint.Table.checkNode(table, node);
    if (app.tabular.paint.Table.containsNode(table, node)) {
      GraphObject no = app.tabular.paint.Table.getGraphObject(getGraph(), node);
      return app.tabular.paint.Table.rowAt(table, no.getX(), no.getY());
    } else {
      return null;
    }
  }

  public Row2 getRowAt(double x, double y) {
    return app.tabular.paint.Table.rowAt(table, x, y);
  }

  /**
   * Returns silently when the node is not in the table or the row belongs to another grid, and
   * throws when the row is not a leaf. Otherwise the node's x is clamped into the row bounds and
   * its y is set to the row's centre. For example, with a row spanning x 0..100 and centre y 50, a
   * node at x 130 moves to (100, 50).
   */
  public void fitRow(Node2 node, Row2 row) {
    app.tabular.paint.Table.checkNode(table, node);
    if (!app.tabular.paint.Table.containsNode(table, node)) {
      return;
    }
    if (!isOwnedBy(row)) {
      return;
    }
    if (!row.getRows().isEmpty()) {
      //no leaf row
      throw new IllegalArgumentException("row has child rows");
    }
    // Updating is switched off while the node is moved and restored afterwards only if it was on
    // before.
    boolean updating = app.tabular.paint.Table.isUpdating(table);
    if (updating) {
      app.tabular.paint.Table.setUpdating(table, false);
    }
    try {
      Rectangle2D bounds = app.tabular.paint.Table.getRowBounds(table, row);
      Canvas g = (Canvas)node.getOwner();
      double x = g.getX(node);
      if (x < bounds.getMinX()) {
        x = bounds.getMinX();
      }
      if (x > bounds.getMaxX()) {
        x = bounds.getMaxX();
      }
      g.setLocation(node, x, bounds.getCenterY());

    } finally {
      if (updating) {
        app.tabular.paint.Table.setUpdating(table, updating);
      }
    }
  }

  /**
   * Follows parents through nested rows up to the first non-row parent. The row counts as owned
   * only if that parent is this very grid.
   */
  private boolean isOwnedBy(Row2 row) {
    RowParent parent = row.getParent();
    while (parent instanceof Row2) {
      parent = ((Row2)parent).getParent();
    }
    return parent == this;
  }

  public Collection getLeafRows() {
    ArrayList leafRows = new ArrayList();
    collectLeafRows(rows, leafRows);
    return leafRows;
  }

  /**
   * A depth-first walk in list order. A row without children is collected, and a row with children
   * is descended into instead of being collected.
   */
  private void collectLeafRows(List siblings, List leafRows) {
    for (Iterator it = siblings.iterator(); it.hasNext();) {
      Row2 row = (Row2)it.next();
      if (row.getRows().isEmpty()) {
        leafRows.add(row);
      }
      if (!row.getRows().isEmpty()) {
        collectLeafRows(row.getRows(), leafRows);
      }
    }
  }

  public int getColumnCount() {
    return columns.size();
  }

  public Column getColumn(int index) {
    return (Column)columns.get(index);
  }

  public Column getColumnAt(Node2 node) {
    app.tabular.paint.Table.checkNode(table, node);
    if (app.tabular.paint.Table.containsNode(table, node)) {
      GraphObject no = app.tabular.paint.Table.getGraphObject(getGraph(), node);
      return app.tabular.paint.Table.columnAt(table, no.getX(), no.getY());
    } else {
      return null;
    }
  }

  public Column getColumnAt(double x, double y) {
    return app.tabular.paint.Table.columnAt(table, x, y);
  }

  /**
   * Mirror of fitRow: the node's y is clamped into the column bounds and its x is set to the
   * column's centre.
   */
  public void fitColumn(Node2 node, Column column) {
    app.tabular.paint.Table.checkNode(table, node);
    if (!app.tabular.paint.Table.containsNode(table, node)) {
      return;
    }
    if (!isOwnedBy(column)) {
      return;
    }
    if (!column.getColumns().isEmpty()) {
      //no leaf column
      throw new IllegalArgumentException("column has child columns");
    }
    boolean updating = app.tabular.paint.Table.isUpdating(table);
    if (updating) {
      app.tabular.paint.Table.setUpdating(table, false);
    }
    try {
      Rectangle2D bounds = app.tabular.paint.Table.getColumnBounds(table, column);
      Canvas g = (Canvas)node.getOwner();
      double y = g.getY(node);
      if (y < bounds.getMinY()) {
        y = bounds.getMinY();
      }
      if (y > bounds.getMaxY()) {
        y = bounds.getMaxY();
      }
      g.setLocation(node, bounds.getCenterX(), y);

    } finally {
      if (updating) {
        app.tabular.paint.Table.setUpdating(table, updating);
      }
    }
  }

  private boolean isOwnedBy(Column column) {
    ColumnParent parent = column.getParent();
    while (parent instanceof Column) {
      parent = ((Column)parent).getParent();
    }
    return parent == this;
  }

  public Collection getLeafColumns() {
    ArrayList leafColumns = new ArrayList();
    collectLeafColumns(columns, leafColumns);
    return leafColumns;
  }

  private void collectLeafColumns(List siblings, List leafColumns) {
    for (Iterator it = siblings.iterator(); it.hasNext();) {
      Column column = (Column)it.next();
      if (column.getColumns().isEmpty()) {
        leafColumns.add(column);
      }
      if (!column.getColumns().isEmpty()) {
        collectLeafColumns(column.getColumns(), leafColumns);
      }
    }
  }

  public void setInsets(Insets2 insets) {
    // Null insets fall back to the table defaults.
    if (insets == null) {
      insets = Table.defaultInsets();
    }
    this.insets = insets;
    Measure m = new Measure();
    app.tabular.paint.Table.measureHorizontal(table, m);
    app.tabular.paint.Table.measureVertical(table, m);
    // The table size is recomputed as the measured margins plus the lengths of the top-level rows
    // and columns only. For example, margins of 5 and 5 with columns of 40 and 60 give a width of
    // 110.
    double w = m.left + m.right;
    double h = m.top + m.bottom;
    // The loop body is empty, and the update clause adds each column's length.
    for (Iterator it = getColumns().iterator(); it.hasNext(); w += ((Column)it.next()).getLength()) ;
    for (Iterator it = getRows().iterator(); it.hasNext();) {
      h += ((Row2)it.next()).getLength();
    }
    app.tabular.paint.Table.setSize(table, w, h);
  }

  public Insets2 getInsets() {
    return insets;
  }

  public Row2 addRow() {
    return addRow(rows.size());
  }

  /**
   * Inserts a row with the table's default length, minimum and insets. An index outside 0..size
   * makes ArrayList throw, and the finally block still restores updating. The horizontal margins
   * are measured before and after the insert because a new row can change them. For example, an
   * old width of 200 whose left margin grows from 10 to 30 becomes 220, and an old height of 100
   * plus a new row of 40 becomes 140.
   */
  public Row2 addRow(int index) {
    boolean updating = app.tabular.paint.Table.isUpdating(table);
    if (updating) {
      app.tabular.paint.Table.setUpdating(table, false);
    }
    try {
      //prepare
      Measure m0 = new Measure();
      app.tabular.paint.Table.measureHorizontal(table, m0);
      double oldHeight = app.tabular.paint.Table.totalHeight(table);

      //create and add new row
      final RowImpl row = new RowImpl(table, table.getDefaultRowLength(), table.getDefaultRowMinLength(), table.getDefaultRowInsets());
      rows.add(index, row);
      RowImpl.attach(row, this);

      //update table
      Measure m1 = new Measure();
      app.tabular.paint.Table.measureHorizontal(table, m1);
      app.tabular.paint.Table.setSize(table, getGraph().getWidth() + m1.left - m0.left + m1.right - m0.right, oldHeight + row.getLength());
      return row;

    } finally {
      if (updating) {
        app.tabular.paint.Table.setUpdating(table, updating);
      }
    }
  }

  public List getRows() {
    return unmodifiableRows;
  }

  public int indexOfRow(Row2 row) {
    return rows.indexOf(row);
  }

  /**
   * Only rows whose direct parent is this grid are moved; nested rows are ignored silently. The
   * index is applied after the row is removed. The table is invalidated only when the position
   * actually changes.
   */
  public void moveRow(Row2 row, int index) {
    if (row.getParent() == this) {
      int oldIndex = indexOfRow(row);
      if (oldIndex != index) {
        rows.remove(oldIndex);
        rows.add(index, row);
        app.tabular.paint.Table.invalidate(table);
      }
    }
  }

  public Column addColumn() {
    return addColumn(columns.size());
  }

  /**
   * Mirror of addRow: the vertical margins are measured around the insert, the width grows by the
   * column length, and the height grows by the margin change.
   */
  public Column addColumn(int index) {
    boolean updating = app.tabular.paint.Table.isUpdating(table);
    if (updating) {
      app.tabular.paint.Table.setUpdating(table, false);
    }
    try {
      //prepare
      Measure m0 = new Measure();
      app.tabular.paint.Table.measureVertical(table, m0);
      double oldWidth = app.tabular.paint.Table.totalWidth(table);

      //create and add new column
      final ColumnImpl column = new ColumnImpl(table, table.getDefaultColumnLength(), table.getDefaultColumnMinLength(), table.getDefaultColumnInsets());
      columns.add(index, column);
      ColumnImpl.attach(column, this);

      //update table
      Measure m1 = new Measure();
      app.tabular.paint.Table.measureVertical(table, m1);
      app.tabular.paint.Table.setSize(table, oldWidth + column.getLength(), getGraph().getHeight() + m1.top - m0.top + m1.bottom - m0.bottom);
      return column;

    } finally {
      if (updating) {
        app.tabular.paint.Table.setUpdating(table, updating);
      }
    }
  }

  public List getColumns() {
    return unmodifiableColumns;
  }

  public int indexOfColumn(Column column) {
    return columns.indexOf(column);
  }

  public void moveColumn(Column column, int index) {
    if (column.getParent() == this) {
      int oldIndex = indexOfColumn(column);
      if (oldIndex != index) {
        columns.remove(oldIndex);
        columns.add(index, column);
        app.tabular.paint.Table.invalidate(table);
      }
    }
  }
  
  /**
   * Returns the live mutable list, not the view. Edits made through it skip resizing and
   * invalidation.
   */
  static List rowsOf(Grid g) {
    return g.rows;
  }
  
  static List columnsOf(Grid g) {
    return g.columns;
  }
}
