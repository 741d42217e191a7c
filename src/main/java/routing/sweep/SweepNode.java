package routing.sweep;

/**
 * A graph node as the sweep sees it, with its rank in the level order.
 */
class SweepNode {
  private final app.graph.Node2 node;
  private final int rank;

  SweepNode(app.graph.Node2 node, int rank) {
    this.node = node;
    this.rank = rank;
  }

  static app.graph.Node2 getNode(SweepNode n) {
    return n.node;
  }

  int getRank() {
    return rank;
  }
}
