package app.calbetia;

import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;

/**
 * Remembers the end points of an edge so that the edge can later be restored
 * and reconnected to them.
 */
class Snapshot {
  private final Edge2 edge;
  private final Node2 source;
  private final Node2 target;

  /**
   * The end points are captured now; later changes to the edge do not update them.
   */
  Snapshot(Edge2 edge) {
    super();
    this.edge = edge;
    this.source = edge.source();
    this.target = edge.target();
  }

  void refresh(Graph2 graph) {
    if (!graph.containsEdge(this.edge)) {
      graph.restoreEdge(this.edge);
    }

    // Reconnects only when an end point differs from the captured one.
    if ((this.edge.source() != this.source) || (this.edge.target() != this.target)) {
      graph.reconnectEdge(this.edge, this.source, this.target);
    }

  }
}
