package app.geom;

/**
 * A point; as the end of an edge it is taken relative to the centre of the end node.
 */
public class Point extends CoreYPoint {
  /**
   * (0, 0): as an edge end, the centre of the node.
   */
  public static final Point ORIGIN = new Point(0, 0);

  public Point(double x, double y) {
    super(x, y);
  }
}
