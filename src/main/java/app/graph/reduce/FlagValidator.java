package app.graph.reduce;

import app.graph.Graph2;

/**
 * Checks a graph group by group: with every edge between unrelated nodes stood in for by one
 * between their representatives, the edges among the children of each inner group must be valid
 * ({@link app.calbetia.GraphValidator}). Every group is closed again after its check, and the
 * stand-in edges are then dropped, so the graph ends with the nodes and edges it had.
 */
public class FlagValidator {
  private final Graph2 graph;
  private final app.graph.order.Hierarchy ordering;

  public FlagValidator(Graph2 graph, app.graph.order.Hierarchy ordering) {
    this.graph = graph;
    this.ordering = ordering;
  }

  public boolean isValid() {
    Sweeper sweeper = new Sweeper(graph, ordering);
    sweeper.mergeParallel();
    sweeper.reduceEdges();
    sweeper.attachAll();
    FlagListener listener = new FlagListener(this, null);
    app.graph.order.Traversals.visitGroups(listener, sweeper.nodes);
    sweeper.removeEdges();
    sweeper.commit();
    return listener.complete;
  }

  static Graph2 graphOf(FlagValidator v) {
    return v.graph;
  }
}
