package core.geom;

/**
 * A cursor over the points of a path: hasNext() tells whether it stands on a point, nextPoint()
 * gives that point, advance() moves on.
 */
public interface PointCursor {
  boolean hasNext();

  Point nextPoint();

  void advance();

  /**
   * Skips the point it stands on.
   */
  void skip();

  /**
   * Skips the point it stands on and the one after it.
   */
  void skipPair();

  /**
   * Removes the point it stands on from the path.
   */
  void remove();

  int pointCount();
}
