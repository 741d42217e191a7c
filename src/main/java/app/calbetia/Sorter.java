package app.calbetia;

import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;
import java.util.Comparator;

/**
 * Orders the nodes of a graph, cycles or not: a node is taken once all its predecessors are
 * taken; when no such node is left, the untaken node with the fewest untaken predecessors is taken
 * (ties broken by the comparator, or by graph order when it is null).
 */
class Sorter {
  private final Comparator tieBreaker;

  Sorter(Comparator tieBreaker) {
    this.tieBreaker = tieBreaker;
  }

  /**
   * Stores each node's position in the order into orders, indexed by node index.
   */
  static void sort(Sorter sorter, Graph2 graph, int[] orders) {
    int i = 0;
    for (NodeCursor nc = sort(sorter, graph).cursor(); nc.ok(); nc.advance()) {
      orders[nc.node().index()] = i++;
    }
  }

  static NodeList sort(Sorter sorter, Graph2 graph) {
    int n = graph.nodeCount();
    int[] open = new int[n];
    boolean[] taken = new boolean[n];
    Node2[] nodes = graph.getNodeArray();
    for (int i = 0; i < n; i++) {
      open[i] = nodes[i].inDegree();
    }
    NodeList result = new NodeList();
    for (int k = 0; k < n; k++) {
      Node2 best = null;
      for (int i = 0; i < n; i++) {
        if (taken[i]) {
          continue;
        }
        if (best == null || open[i] < open[best.index()]
            || (open[i] == open[best.index()] && sorter.tieBreaker != null
                && sorter.tieBreaker.compare(nodes[i], best) < 0)) {
          best = nodes[i];
        }
      }
      taken[best.index()] = true;
      result.add(best);
      for (NodeCursor sc = best.successors(); sc.ok(); sc.advance()) {
        open[sc.node().index()]--;
      }
    }
    return result;
  }
}
