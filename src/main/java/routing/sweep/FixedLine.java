package routing.sweep;

/**
 * A line from (x1, y1) to (x2, y2).
 */
class FixedLine {
  private final double x1;
  private final double y1;
  private final double x2;
  private final double y2;

  FixedLine(double x1, double y1, double x2, double y2) {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  double startX() {
    return x1;
  }

  double startY() {
    return y1;
  }

  double endX() {
    return x2;
  }

  double endY() {
    return y2;
  }

  double getMinX() {
    return Math.min(x1, x2);
  }

  /**
   * The end's coordinate on the other axis than x: its y.
   */
  double endOther() {
    return y2;
  }
}
