package app.tabular.paint;

import app.nodes.GraphObject;
import app.nodes.NodeContext;

import java.awt.geom.Rectangle2D;

/**
 * Helpers of the table painters: the box of a painted part, the column it stands for and the
 * styles stored on it under the painter keys.
 */
final class PainterUtils {
  static final String COLUMN_KEY = "y.view.tabular.TableNodePainter.COLUMN";

  static Rectangle2D getBounds(GraphObject no) {
    return new Rectangle2D.Double(no.getX(), no.getY(), no.getWidth(), no.getHeight());
  }

  static Column getColumn(GraphObject no) {
    return (Column) ((NodeContext) no).getValue(COLUMN_KEY);
  }

  /**
   * The style stored under the key, or null.
   */
  static NodePainter lookupStyle(GraphObject no, String key) {
    Object v = ((NodeContext) no).getValue(key);
    return v instanceof NodePainter ? (NodePainter) v : null;
  }
}
