package app.geom;

import core.geom.Bounds;
import core.geom.RuleProvider;

/**
 * A box that may be turned: its anchor (x, y) is the corner from which the up vector points along
 * the left side (height) and the right vector, the up vector turned a quarter clockwise, along the
 * bottom side (width). The up vector (0, -1) gives an upright box whose anchor is its lower-left
 * corner.
 */
public class Placement implements RuleProvider {
  private double x;
  private double y;
  private final double width;
  private final double height;
  private final double upX;
  private final double upY;

  /**
   * The up vector is made unit length; (0, 0) counts as upright.
   */
  public Placement(double x, double y, double width, double height, double upX, double upY) {
    double len = Math.hypot(upX, upY);
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.upX = len == 0 ? 0 : upX / len;
    this.upY = len == 0 ? -1 : upY / len;
  }

  public double getAnchorX() {
    return x;
  }

  public double getAnchorY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public double getUpX() {
    return upX;
  }

  public double getUpY() {
    return upY;
  }

  /**
   * The four corners as x0, y0, x1, y1, ...: anchor, top-left, top-right, bottom-right.
   */
  public double[] corners() {
    double rx = -upY;
    double ry = upX;
    return new double[]{
        x, y,
        x + upX * height, y + upY * height,
        x + upX * height + rx * width, y + upY * height + ry * width,
        x + rx * width, y + ry * width};
  }

  /**
   * The smallest upright box holding this one.
   */
  public Bounds getBounds() {
    double[] c = corners();
    double minX = c[0];
    double minY = c[1];
    double maxX = c[0];
    double maxY = c[1];
    for (int i = 2; i < c.length; i += 2) {
      minX = Math.min(minX, c[i]);
      maxX = Math.max(maxX, c[i]);
      minY = Math.min(minY, c[i + 1]);
      maxY = Math.max(maxY, c[i + 1]);
    }
    return new Bounds(minX, minY, maxX - minX, maxY - minY);
  }

  public Placement(Placement p) {
    this(p.x, p.y, p.width, p.height, p.upX, p.upY);
  }

  public core.geom.CoreYDimension getSize() {
    return new core.geom.CoreYDimension(width, height);
  }

  /**
   * Moves the box, unturned, so that its centre is at (cx, cy).
   */
  public void setPosition(double cx, double cy) {
    x = cx - upX * height / 2 + upY * width / 2;
    y = cy - upY * height / 2 - upX * width / 2;
  }

  /**
   * Whether the two agree in anchor, size and up vector, each within the tolerance.
   */
  public static boolean matches(Placement a, Placement b, double tolerance) {
    return Math.abs(a.x - b.x) <= tolerance && Math.abs(a.y - b.y) <= tolerance
        && Math.abs(a.width - b.width) <= tolerance && Math.abs(a.height - b.height) <= tolerance
        && Math.abs(a.upX - b.upX) <= tolerance && Math.abs(a.upY - b.upY) <= tolerance;
  }

  /**
   * Whether the turned box and the upright box reach into each other by more than the tolerance.
   */
  public static boolean overlaps(Placement p, Bounds b, double tolerance) {
    double[] box = {b.x, b.y, b.getMaxX(), b.y, b.getMaxX(), b.getMaxY(), b.x, b.getMaxY()};
    return reachesInto(p.corners(), box, new double[]{1, 0, 0, 1, p.upX, p.upY, -p.upY, p.upX}, tolerance);
  }

  /**
   * Whether the segment runs into the turned box by more than the tolerance.
   */
  public static boolean overlaps(Placement p, core.geom.Segment s, double tolerance) {
    double[] ends = {s.getStart().x, s.getStart().y, s.getEnd().x, s.getEnd().y};
    return reachesInto(p.corners(), ends, new double[]{p.upX, p.upY, -p.upY, p.upX,
        s.getStart().y - s.getEnd().y, s.getEnd().x - s.getStart().x}, tolerance);
  }

  /**
   * Separating axes: the two point sets overlap unless, on one of the axes (x, y pairs), the
   * shadow of one reaches into that of the other by the tolerance or less.
   */
  private static boolean reachesInto(double[] a, double[] b, double[] axes, double tolerance) {
    for (int i = 0; i < axes.length; i += 2) {
      double len = Math.hypot(axes[i], axes[i + 1]);
      if (len == 0) {
        continue;
      }
      double[] ra = shadow(a, axes[i] / len, axes[i + 1] / len);
      double[] rb = shadow(b, axes[i] / len, axes[i + 1] / len);
      if (Math.min(ra[1] - rb[0], rb[1] - ra[0]) <= tolerance) {
        return false;
      }
    }
    return true;
  }

  private static double[] shadow(double[] points, double ax, double ay) {
    double min = Double.POSITIVE_INFINITY;
    double max = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < points.length; i += 2) {
      double v = points[i] * ax + points[i + 1] * ay;
      min = Math.min(min, v);
      max = Math.max(max, v);
    }
    return new double[]{min, max};
  }
}
