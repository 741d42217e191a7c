package app.tabular.paint;

import core.geom.Insets2;

/**
 * A row of a table; it may hold nested rows.
 */
public interface Row2 extends RowParent {
  RowParent getParent();

  int getIndex();

  double getLength();

  Insets2 getInsets();

  boolean isHidden();
}
