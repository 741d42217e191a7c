package routing.sweep;

/**
 * An edge met by a sweep, with its direction and offset.
 */
class SweepEntry {
  private final app.graph.Edge2 edge;
  private final boolean reversed;
  private final double offset;

  SweepEntry(app.graph.Edge2 edge, boolean reversed, double offset) {
    this.edge = edge;
    this.reversed = reversed;
    this.offset = offset;
  }

  app.graph.Edge2 getEdge() {
    return edge;
  }

  boolean isReversed() {
    return reversed;
  }

  double getOffset() {
    return offset;
  }
}
