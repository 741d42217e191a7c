/*
 * Holds two fixed coordinates; equals compares both with ==, and hashCode mixes their hashes.
 */
package app.util;

/**
 * An immutable point with double coordinates.
 */
public class Point {
  private final double x;
  private final double y;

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

  public boolean equals(Object o) {
    return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
  }

  public int hashCode() {
    // Combines the coordinate hashes as hash(x) * 31 + hash(y).
    return Double.hashCode(x) * 31 + Double.hashCode(y);
  }

  public String toString() {
    return "(" + x + "," + y + ")";
  }
}
