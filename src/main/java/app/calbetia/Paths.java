package app.calbetia;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.graph.Graph2;
import app.graph.Node2;
import app.util.Filter;
import java.util.HashMap;
import java.util.Map;

/**
 * Paths between two nodes.
 */
final class Paths {
  private Paths() {
  }

  /**
   * A path from source to target with the fewest edges, its edges in order; empty when there is
   * none or source is target. When directed is false, edges are used in both directions.
   */
  static EdgeUpdate findPath(Graph2 g, Node2 source, Node2 target, boolean directed) {
    return search(source, target, directed, true, null);
  }

  /**
   * Breadth-first search. With forward, edges are followed from source to target; otherwise
   * against their direction. Only edges the filter accepts (all when it is null) are used.
   */
  static EdgeUpdate search(Node2 source, Node2 target, boolean directed, boolean forward,
                           Filter filter) {
    EdgeUpdate path = new EdgeUpdate();
    if (source == target) {
      return path;
    }
    Map via = new HashMap();
    java.util.ArrayList queue = new java.util.ArrayList();
    queue.add(source);
    via.put(source, null);
    for (int i = 0; i < queue.size() && !via.containsKey(target); i++) {
      Node2 n = (Node2) queue.get(i);
      EdgeCursor ec = directed ? (forward ? n.outEdges() : n.inEdges()) : n.edges();
      for (; ec.ok(); ec.advance()) {
        Edge2 e = ec.edge();
        if (filter != null && !filter.accept(e)) {
          continue;
        }
        Node2 m = e.opposite(n);
        if (!via.containsKey(m)) {
          via.put(m, e);
          queue.add(m);
        }
      }
    }
    if (!via.containsKey(target)) {
      return path;
    }
    for (Node2 n = target; n != source; ) {
      Edge2 e = (Edge2) via.get(n);
      path.addFirst(e);
      n = e.opposite(n);
    }
    return path;
  }
}
