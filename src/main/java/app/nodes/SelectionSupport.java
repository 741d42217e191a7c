/*
 * Marks every given node and edge selected in its own graph, nodes first. Elements whose graph is
 * not a Canvas are skipped, and nothing is ever deselected.
 */
package app.nodes;

import app.graph.Edge2;
import app.graph.Node2;

import java.util.Iterator;
import java.util.Set;

/**
 * Selects sets of nodes and edges in the canvases that hold them.
 */
final class SelectionSupport {
  private SelectionSupport() {
  }

  static void select(Set nodes, Set edges) {
    for (Iterator it = nodes.iterator(); it.hasNext();) {
      // The casts need the sets to hold only Node2 and Edge2 objects.
      Node2 n = (Node2) it.next();
      if (n.getGraph() instanceof Canvas) {
        ((Canvas) n.getGraph()).setSelected(n, true);
      }
    }
    for (Iterator it = edges.iterator(); it.hasNext();) {
      Edge2 e = (Edge2) it.next();
      if (e.getGraph() instanceof Canvas) {
        ((Canvas) e.getGraph()).setSelected(e, true);
      }
    }
  }
}
