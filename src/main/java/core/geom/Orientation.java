package core.geom;

/**
 * Turn tests on three points.
 */
public final class Orientation {
  private Orientation() {
  }

  /**
   * Twice the signed area of the triangle a, b, c: positive when c lies left of the line a→b.
   */
  static double orientation(Point a, Point b, Point c) {
    return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
  }

  public static boolean isCollinear(Point a, Point b, Point c) {
    return orientation(a, b, c) == 0;
  }

  /**
   * For a hull kept counter-clockwise, with prev the vertex before vertex: true when c lies
   * strictly left of prev→vertex, so vertex stays when c is added.
   */
  public static boolean isPrevRemovable(Point prev, Point vertex, Point c) {
    return orientation(prev, vertex, c) > 0;
  }

  /**
   * For a hull kept counter-clockwise, with next the vertex after vertex: true when c lies
   * strictly left of vertex→next, so vertex stays when c is added.
   */
  public static boolean isNextRemovable(Point next, Point vertex, Point c) {
    return orientation(vertex, next, c) > 0;
  }
}
