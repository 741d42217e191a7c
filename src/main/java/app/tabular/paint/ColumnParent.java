/*
 * Contract for a holder of an ordered list of child columns that can be appended, inserted at an
 * index, counted and fetched.
 */
package app.tabular.paint;

import java.util.List;

/**
 * 列的父节点
 */
public interface ColumnParent {

  public Column addColumn();
  public Column addColumn(int index);

  public int getColumnCount();
  public Column getColumn(int index);
  public List getColumns();

}
