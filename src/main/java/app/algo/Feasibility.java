package app.algo;

import app.calbetia.TopologicalOrder;
import app.graph.Graph2;

/**
 * Tells whether a graph of difference constraints (an edge s -> t of length w asks t >= s + w)
 * can have no solution: it has a directed cycle.
 */
public final class Feasibility {
  private Feasibility() {
  }

  /**
   * True when the graph has a directed cycle.
   */
  public static boolean check(Graph2 g) {
    return !TopologicalOrder.isAcyclic(g, new int[g.nodeCount()]);
  }
}
