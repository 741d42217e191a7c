package app.graph;

/**
 * A cursor over edges.
 */
public interface EdgeCursor extends PointIterator {
  Edge2 edge();

  Edge2 current();

  Edge2 next();
}
