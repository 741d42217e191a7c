package app.tabular.paint;

import core.geom.Insets2;

/**
 * A column of a table; it may hold nested columns.
 */
public interface Column extends ColumnParent {
  ColumnParent getParent();

  int getIndex();

  double getLength();

  Insets2 getInsets();

  boolean isHidden();
}
