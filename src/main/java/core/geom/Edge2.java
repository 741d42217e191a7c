package core.geom;

/**
 * An interval [start, end] kept in an interval tree.
 */
public class Edge2 {
  public final double start;
  public final double end;

  public Edge2(double start, double end) {
    this.start = start;
    this.end = end;
  }
}
