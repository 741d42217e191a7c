package core.geom;

/**
 * A vector in the plane; scale changes it in place.
 */
public class Vector2 {
  private double dx;
  private double dy;

  public Vector2(double dx, double dy) {
    this.dx = dx;
    this.dy = dy;
  }

  /**
   * The vector from tail to head.
   */
  public Vector2(Point head, Point tail) {
    this(head.x - tail.x, head.y - tail.y);
  }

  public double getX() {
    return dx;
  }

  public double getY() {
    return dy;
  }

  public void scale(double factor) {
    dx *= factor;
    dy *= factor;
  }

  public double length() {
    return Math.hypot(dx, dy);
  }

  public static Point translate(Point p, Vector2 v) {
    return new Point(p.x + v.dx, p.y + v.dy);
  }

  /**
   * The unit vector v turned a quarter turn counter-clockwise.
   */
  public static Vector2 perpendicular(Vector2 v) {
    double len = v.length();
    return new Vector2(-v.dy / len, v.dx / len);
  }

  /**
   * The counter-clockwise angle from a to b, in [0, 2π).
   */
  public static double angleBetween(Vector2 a, Vector2 b) {
    return AngleUtil.normalizeAngle(Math.atan2(b.dy, b.dx) - Math.atan2(a.dy, a.dx));
  }

  /**
   * The sum of two angles, in [0, 2π).
   */
  public static double addAngles(double alpha, double beta) {
    return AngleUtil.normalizeAngle(alpha + beta);
  }
}
