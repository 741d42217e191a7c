/*
 * Tests a segment against a node box shrunk by a tolerance, clipping the segment's parameter range
 * [t0, t1] at each side in turn.
 */
package app.geom;

import app.layout.NodeLayout2;
import core.geom.Point;
import core.geom.Segment;

/**
 * Geometry tests on node boxes.
 */
public final class GeometryUtil {
  private GeometryUtil() {
  }

  /**
   * True when the segment passes through the box shrunk by tolerance on every side.
   */
  public static boolean crossesOn(NodeLayout2 box, Segment s, double tolerance) {
    double x0 = box.getX() + tolerance;
    double y0 = box.getY() + tolerance;
    double x1 = box.getX() + box.getWidth() - tolerance;
    double y1 = box.getY() + box.getHeight() - tolerance;
    // A tolerance of half the width or height or more leaves no box.
    if (x0 >= x1 || y0 >= y1) {
      return false;
    }
    Point a = s.getStart();
    Point b = s.getEnd();
    double t0 = 0;
    double t1 = 1;
    double dx = b.x - a.x;
    double dy = b.y - a.y;
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {a.x - x0, x1 - a.x, a.y - y0, y1 - a.y};
    for (int i = 0; i < 4; i++) {
      // If the segment runs parallel to this side, a start outside or on it misses.
      if (p[i] == 0) {
        if (q[i] <= 0) {
          return false;
        }
      } else {
        // For example, x from -10 to 10 against sides 0 and 4 gives t0=0.5 and t1=0.7.
        double t = q[i] / p[i];
        if (p[i] < 0) {
          t0 = Math.max(t0, t);
        } else {
          t1 = Math.min(t1, t);
        }
      }
    }
    return t0 < t1;
  }
}
