/*
 * Holds the row and column trees of a table node and derives all geometry from them on demand.
 * Margins are the grid insets plus the deepest chain of nested side insets. The node size is the
 * margins plus the top-level lengths. Each row or column box comes from walking up its parent
 * chain. Rows and columns call back through the static helpers to read bounds and to invalidate
 * the layout after changes.
 */
package app.tabular.paint;

import app.graph.Node2;
import app.nodes.Canvas;
import app.nodes.GraphObject;
import app.nodes.NodeContext;
import app.treeview.NodePainterRegistry;
import core.geom.Insets2;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

/**
 * A table node: a grid of rows and columns drawn on the node's box. Rows stack from the top,
 * columns from the left; the grid insets and the side insets of nested rows (left, right) and
 * columns (top, bottom) make the margins around them.
 */
public class Table extends NodeContext {
  private final Grid grid;
  private boolean updating = true;
  private double defaultRowLength = 60.0;
  private double defaultRowMinLength = 20.0;
  private Insets2 defaultRowInsets = defaultInsets();
  private double defaultColumnLength = 100.0;
  private double defaultColumnMinLength = 20.0;
  private Insets2 defaultColumnInsets = defaultInsets();

  public Table() {
    grid = new Grid(this, defaultColumnLength, defaultRowLength, defaultColumnMinLength, defaultRowMinLength, defaultColumnInsets, defaultRowInsets);
    // Sized after the grid exists because both totals read it. With the zero default insets the
    // margins are 0, so the size is the sum of top-level column lengths by the sum of top-level
    // row lengths.
    setSize(totalWidth(this), totalHeight(this));
  }

  public Table(GraphObject o) {
    super(o);
    // Unlike the no-argument constructor, neither branch calls setSize. The Insets2 defaults are
    // assigned rather than copied, while the grid is rebuilt for this table.
    if (o instanceof Table) {
      Table t = (Table) o;
      defaultRowLength = t.defaultRowLength;
      defaultRowMinLength = t.defaultRowMinLength;
      defaultRowInsets = t.defaultRowInsets;
      defaultColumnLength = t.defaultColumnLength;
      defaultColumnMinLength = t.defaultColumnMinLength;
      defaultColumnInsets = t.defaultColumnInsets;
      grid = new Grid(this, t.grid);
    } else {
      grid = new Grid(this, defaultColumnLength, defaultRowLength, defaultColumnMinLength, defaultRowMinLength, defaultColumnInsets, defaultRowInsets);
    }
  }

  public GraphObject createCopy(GraphObject context) {
    return new Table(context);
  }

  public Group getGrid() {
    return grid;
  }

  public double getDefaultRowLength() {
    return defaultRowLength;
  }

  public double getDefaultRowMinLength() {
    return defaultRowMinLength;
  }

  public Insets2 getDefaultRowInsets() {
    return defaultRowInsets;
  }

  public double getDefaultColumnLength() {
    return defaultColumnLength;
  }

  public double getDefaultColumnMinLength() {
    return defaultColumnMinLength;
  }

  public Insets2 getDefaultColumnInsets() {
    return defaultColumnInsets;
  }

  static Insets2 defaultInsets() {
    return new Insets2(0, 0, 0, 0);
  }

  static void invalidate(Table t) {
    t.invalidateLayout();
  }

  static boolean isUpdating(Table t) {
    return t.updating;
  }

  static void setUpdating(Table t, boolean updating) {
    t.updating = updating;
  }

  static void checkNode(Table t, Node2 node) {
    if (node == null) {
      throw new IllegalArgumentException("node may not be null");
    }
  }

  /**
   * A node belongs to the table when the hierarchy of its canvas has the table's node as its
   * parent.
   */
  static boolean containsNode(Table t, Node2 node) {
    // No owning node, or a graph that is not a Canvas, means the node does not belong to the
    // table; the parent is compared by identity with the table's node.
    if (t.getNode() == null || !(node.getGraph() instanceof Canvas)) {
      return false;
    }
    NodePainterRegistry registry = NodePainterRegistry.forGraph(node.getGraph());
    return registry != null && registry.getParentNode(node) == t.getNode();
  }

  static GraphObject getGraphObject(Table t, Node2 node) {
    // Casts the graph to Canvas without a check, so callers must first ensure it is one, as
    // containsNode does.
    return ((Canvas) node.getGraph()).getNodeObject(node);
  }

  static void setSize(Table t, double w, double h) {
    t.setSize(w, h);
  }

  static void measureHorizontal(Table t, Measure m) {
    Insets2 gi = t.grid.getInsets();
    // Rows span the width, so their side insets narrow the space for columns. With grid left 5, a
    // row with left 3 holding a child with left 2, and a sibling row with left 4, m.left is 5 +
    // max(3 + 2, 4) = 10.
    m.left = gi.left + nestedRows(t.grid.getRows(), true);
    m.right = gi.right + nestedRows(t.grid.getRows(), false);
  }

  static void measureVertical(Table t, Measure m) {
    Insets2 gi = t.grid.getInsets();
    // Columns span the height, so nested column top and bottom insets are what push the rows down
    // and up.
    m.top = gi.top + nestedColumns(t.grid.getColumns(), true);
    m.bottom = gi.bottom + nestedColumns(t.grid.getColumns(), false);
  }

  private static double nestedRows(List rows, boolean left) {
    double max = 0;
    for (Iterator it = rows.iterator(); it.hasNext();) {
      Row2 r = (Row2) it.next();
      // Takes the deepest sum along any chain of nested rows, not the sum over siblings; an empty
      // list gives 0.
      max = Math.max(max, (left ? r.getInsets().left : r.getInsets().right) + nestedRows(r.getRows(), left));
    }
    return max;
  }

  private static double nestedColumns(List columns, boolean top) {
    double max = 0;
    for (Iterator it = columns.iterator(); it.hasNext();) {
      Column c = (Column) it.next();
      max = Math.max(max, (top ? c.getInsets().top : c.getInsets().bottom) + nestedColumns(c.getColumns(), top));
    }
    return max;
  }

  static double totalHeight(Table t) {
    Measure m = new Measure();
    measureVertical(t, m);
    double h = m.top + m.bottom;
    // Only top-level row lengths are added; nested rows are placed inside their parent's box by
    // getRowBounds and add no height.
    for (Iterator it = t.grid.getRows().iterator(); it.hasNext();) {
      h += ((Row2) it.next()).getLength();
    }
    return h;
  }

  static double totalWidth(Table t) {
    Measure m = new Measure();
    measureHorizontal(t, m);
    double w = m.left + m.right;
    for (Iterator it = t.grid.getColumns().iterator(); it.hasNext();) {
      w += ((Column) it.next()).getLength();
    }
    return w;
  }

  /**
   * Rows span the width inside the grid insets (inside the parent's side insets when nested) and
   * follow each other downwards below the top margin (below the parent's top inset).
   */
  static Rectangle2D getRowBounds(Table t, Row2 row) {
    // The row must have a parent, since its siblings are read from it. Each nesting level
    // recomputes the parent's bounds, and a top-level row also measures every column tree.
    RowParent parent = row.getParent();
    double x;
    double y;
    double w;
    if (parent instanceof Row2) {
      Rectangle2D pb = getRowBounds(t, (Row2) parent);
      Insets2 pi = ((Row2) parent).getInsets();
      x = pb.getX() + pi.left;
      w = pb.getWidth() - pi.left - pi.right;
      y = pb.getY() + pi.top;
    } else {
      Insets2 gi = t.grid.getInsets();
      Measure m = new Measure();
      measureVertical(t, m);
      x = t.getX() + gi.left;
      w = t.getWidth() - gi.left - gi.right;
      // Example: a table at y 0 with zero grid insets, column top insets reaching 10, and
      // top-level rows of length 60 and 60. The second row starts at 10 + 60 = 70 and is 60 high.
      y = t.getY() + m.top;
    }
    List siblings = parent.getRows();
    for (int i = 0; i < siblings.size() && siblings.get(i) != row; i++) {
      y += ((Row2) siblings.get(i)).getLength();
    }
    return new Rectangle2D.Double(x, y, w, row.getLength());
  }

  static Rectangle2D getColumnBounds(Table t, Column column) {
    ColumnParent parent = column.getParent();
    double x;
    double y;
    double h;
    if (parent instanceof Column) {
      Rectangle2D pb = getColumnBounds(t, (Column) parent);
      Insets2 pi = ((Column) parent).getInsets();
      y = pb.getY() + pi.top;
      h = pb.getHeight() - pi.top - pi.bottom;
      // A nested column starts at the parent's left inset and fits between the parent's top and
      // bottom insets.
      x = pb.getX() + pi.left;
    } else {
      Insets2 gi = t.grid.getInsets();
      Measure m = new Measure();
      measureHorizontal(t, m);
      y = t.getY() + gi.top;
      h = t.getHeight() - gi.top - gi.bottom;
      x = t.getX() + m.left;
    }
    List siblings = parent.getColumns();
    for (int i = 0; i < siblings.size() && siblings.get(i) != column; i++) {
      x += ((Column) siblings.get(i)).getLength();
    }
    return new Rectangle2D.Double(x, y, column.getLength(), h);
  }

  /**
   * The leaf row whose bounds hold the point, or null.
   */
  static Row2 rowAt(Table t, double x, double y) {
    for (Iterator it = t.grid.getLeafRows().iterator(); it.hasNext();) {
      Row2 r = (Row2) it.next();
      // Rectangle2D.contains includes the top edge and excludes the bottom one. So with rows
      // spanning 10 to 70 and 70 to 130, a point at y 70 falls in the second row; the first match
      // in getLeafRows order wins.
      if (getRowBounds(t, r).contains(x, y)) {
        return r;
      }
    }
    return null;
  }

  static Column columnAt(Table t, double x, double y) {
    for (Iterator it = t.grid.getLeafColumns().iterator(); it.hasNext();) {
      Column c = (Column) it.next();
      if (getColumnBounds(t, c).contains(x, y)) {
        return c;
      }
    }
    return null;
  }
}
