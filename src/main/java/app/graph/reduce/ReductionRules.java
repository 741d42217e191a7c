package app.graph.reduce;

import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.graph.Edge2;

/**
 * When the reducer may take out an edge's reducible set, and what follows.
 */
final class ReductionRules {
  private ReductionRules() {
  }

  /**
   * Every edge of e's reducible set is still in the graph.
   */
  static boolean canReduce(ReductionContext context, Edge2 e) {
    EdgeUpdate set = context.reducibleSetOf(e);
    if (set == null) {
      return false;
    }
    for (EdgeCursor c = set.cursor(); c.ok(); c.advance()) {
      if (!context.getGraph().contains(c.edge())) {
        return false;
      }
    }
    return true;
  }

  /**
   * The set is used up.
   */
  static void afterReduce(ReductionContext context, Edge2 e) {
    context.setReducibleSet(e, null);
  }
}
