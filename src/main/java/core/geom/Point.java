/*
 * An immutable plane point with equality on its coordinates and an order by x, then y; distance
 * gives the Euclidean length between two points.
 */
package core.geom;

/**
 * An immutable point in the plane; points order by x, then y.
 */
public class Point implements Comparable {
  public static final Point ORIGIN = new Point(0, 0);

  public final double x;
  public final double y;

  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public static double distance(Point a, Point b) {
    return Math.hypot(a.x - b.x, a.y - b.y);
  }

  public int compareTo(Object o) {
    Point p = (Point) o;
    if (x != p.x) {
      return x < p.x ? -1 : 1;
    }
    // With x equal, y decides: (1,2) comes before (1,3), and both come before (2,0).
    return y < p.y ? -1 : (y > p.y ? 1 : 0);
  }

  public boolean equals(Object o) {
    return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
  }

  public int hashCode() {
    return Double.hashCode(x) * 31 + Double.hashCode(y);
  }

  public String toString() {
    return "(" + x + "," + y + ")";
  }
}
