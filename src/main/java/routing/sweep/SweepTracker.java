package routing.sweep;

import app.graph.Edge2;
import core.geom.Segment;
import java.util.HashMap;
import java.util.Map;

/**
 * The segments fixed at the source and target ends of edges.
 */
class SweepTracker {
  private final Map atSource = new HashMap();
  private final Map atTarget = new HashMap();

  void fix(Edge2 edge, boolean source, Segment s) {
    (source ? atSource : atTarget).put(edge, s);
  }

  /**
   * True when s is the segment fixed at that end of the edge.
   */
  boolean checkSegment(Edge2 edge, Segment s, boolean source) {
    return (source ? atSource : atTarget).get(edge) == s;
  }

  /**
   * True when a segment is fixed at that end of the edge.
   */
  boolean checkEdge(Edge2 edge, boolean source) {
    return (source ? atSource : atTarget).containsKey(edge);
  }
}
