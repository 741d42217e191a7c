package routing.sweep;

import app.graph.CoreYList;
import app.layout.NodeLayout2;
import core.geom.ArrowStyle;
import java.awt.geom.Rectangle2D;

/**
 * Geometry helpers of the sweep.
 */
final class Geometry {
  static final double EPSILON = 1e-6;

  private Geometry() {
  }

  /**
   * Compares with a tolerance: values closer than EPSILON are equal.
   */
  static int compare(double a, double b) {
    if (Math.abs(a - b) < EPSILON) {
      return 0;
    }
    return a < b ? -1 : 1;
  }

  /**
   * True when the two values lie within EPSILON of each other.
   */
  static boolean overlaps(double a, double b) {
    return Math.abs(a - b) < EPSILON;
  }

  /**
   * The points of a route, in order.
   */
  static ArrowStyle[] segmentsOf(CoreYList points) {
    return (ArrowStyle[]) points.toArray(new ArrowStyle[points.size()]);
  }

  /**
   * The box at (x, y) of the given size grown by margin on every side.
   */
  static Rectangle2D rect(double x, double y, double width, double height, double margin) {
    return new Rectangle2D.Double(x - margin, y - margin, width + 2 * margin, height + 2 * margin);
  }

  /**
   * The bounding box of the line grown by margin on every side.
   */
  static Rectangle2D expand(FixedLine line, double margin) {
    return rect(line.getMinX(), Math.min(line.startY(), line.endY()),
        Math.abs(line.endX() - line.startX()), Math.abs(line.endY() - line.startY()), margin);
  }

  /**
   * The sides of a box: top, right, bottom, left.
   */
  static FixedLine[] sides(NodeLayout2 box) {
    double x0 = box.getX();
    double y0 = box.getY();
    double x1 = x0 + box.getWidth();
    double y1 = y0 + box.getHeight();
    return new FixedLine[] {new FixedLine(x0, y0, x1, y0), new FixedLine(x1, y0, x1, y1),
        new FixedLine(x1, y1, x0, y1), new FixedLine(x0, y1, x0, y0)};
  }
}
