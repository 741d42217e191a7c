package app.graph;

/**
 * A position on a path: the index of a point.
 */
public class PathIndex {
  public int index;

  public PathIndex(int index) {
    this.index = index;
  }
}
