package app.calbetia;

/**
 * Tells whether a graph is fit for ordering: it has no directed cycle.
 */
public final class GraphValidator {
  private GraphValidator() {
  }

  public static boolean isValid(app.graph.Graph2 graph) {
    return EdgeSelector.select(graph).isEmpty();
  }
}
