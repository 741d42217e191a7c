package app.graph.reduce;

/**
 * Group visitor that opens every inner group: its member nodes are hidden and its bucket edges
 * shown.
 */
class DetachListener implements app.graph.order.Visitor {
  private final Sweeper sweeper;

  DetachListener(Sweeper sweeper) {
    this.sweeper = sweeper;
  }

  public void visit(app.graph.order.Item g) {
    if (g.isLeaf()) return;
    ((NodeBucket) g).copyInto(this.sweeper.graph);
  }
}
