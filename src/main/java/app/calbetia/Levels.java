package app.calbetia;

import app.graph.ChainMap;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;

/**
 * Breadth-first levels along edge direction.
 */
final class Levels {
  private Levels() {
  }

  /**
   * Gives each root level 0 and every other node its distance in edges from the nearest root;
   * nodes no root reaches get -1.
   */
  static void assign(Graph2 graph, NodeList roots, ChainMap levels) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
      levels.setInt(nc.node(), -1);
    }
    NodeList queue = new NodeList();
    for (NodeCursor nc = roots.cursor(); nc.ok(); nc.advance()) {
      if (levels.getInt(nc.node()) < 0) {
        levels.setInt(nc.node(), 0);
        queue.add(nc.node());
      }
    }
    while (!queue.isEmpty()) {
      Node2 n = queue.popNode();
      for (NodeCursor sc = n.successors(); sc.ok(); sc.advance()) {
        if (levels.getInt(sc.node()) < 0) {
          levels.setInt(sc.node(), levels.getInt(n) + 1);
          queue.add(sc.node());
        }
      }
    }
  }
}
