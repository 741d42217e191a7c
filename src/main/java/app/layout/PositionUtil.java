package app.layout;

import app.geom.RouteEdge;
import app.geom.Rules;

/**
 * Tells which side of a box a point lies at.
 */
final class PositionUtil {
  static final int TOP = 1;
  static final int BOTTOM = 2;
  static final int RIGHT = 4;
  static final int LEFT = 8;

  private PositionUtil() {
  }

  /**
   * The side whose line lies nearest to the point, measured from the box centre scaled to the
   * box's shape: TOP, BOTTOM, RIGHT or LEFT. Ties go to top or bottom.
   */
  static int classify(Rules rules, RouteEdge point) {
    double cx = rules.getX() + rules.getWidth() / 2;
    double cy = rules.getY() + rules.getHeight() / 2;
    double dx = (point.getX() - cx) / Math.max(rules.getWidth(), 1e-9);
    double dy = (point.getY() - cy) / Math.max(rules.getHeight(), 1e-9);
    if (Math.abs(dy) >= Math.abs(dx)) {
      return dy < 0 ? TOP : BOTTOM;
    }
    return dx > 0 ? RIGHT : LEFT;
  }
}
