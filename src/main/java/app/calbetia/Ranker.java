package app.calbetia;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;

/**
 * Ranks the nodes of a graph by a depth-first search along edge direction: the ranking is the
 * reverse of the order in which the search finishes the nodes, which for an acyclic graph puts
 * every edge's source before its target.
 */
class Ranker {
  private final Graph2 graph;

  Ranker(Graph2 graph) {
    this.graph = graph;
  }

  /**
   * Searches from the nodes in graph order.
   */
  NodeList rank() {
    return rank(null);
  }

  /**
   * Searches from the source of start first (when start is not null), then from the other nodes in
   * graph order.
   */
  NodeList rank(Edge2 start) {
    boolean[] seen = new boolean[graph.nodeCount()];
    NodeList result = new NodeList();
    if (start != null) {
      visit(start.source(), seen, result);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
      visit(nc.node(), seen, result);
    }
    return result;
  }

  private static void visit(Node2 root, boolean[] seen, NodeList result) {
    if (seen[root.index()]) {
      return;
    }
    seen[root.index()] = true;
    java.util.ArrayList nodes = new java.util.ArrayList();
    java.util.ArrayList cursors = new java.util.ArrayList();
    nodes.add(root);
    cursors.add(root.outEdges());
    while (!nodes.isEmpty()) {
      int top = nodes.size() - 1;
      EdgeCursor ec = (EdgeCursor) cursors.get(top);
      if (ec.ok()) {
        Node2 t = ec.edge().target();
        ec.advance();
        if (!seen[t.index()]) {
          seen[t.index()] = true;
          nodes.add(t);
          cursors.add(t.outEdges());
        }
      } else {
        result.addFirst(nodes.remove(top));
        cursors.remove(top);
      }
    }
  }
}
