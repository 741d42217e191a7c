package app.tabular.paint;

import core.geom.Insets2;

import java.util.Collection;

/**
 * The rows and columns of a table.
 */
public interface Group extends RowParent, ColumnParent {
  Table getGraph();

  Collection getLeafRows();

  Collection getLeafColumns();

  Insets2 getInsets();
}
