package app.graph.core;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeList;
import java.util.ArrayList;

/**
 * Orders the nodes of a graph by depth-first search along outgoing edges: a node comes before
 * every node it reaches, except along an edge that closes a cycle. Searches start at the nodes in
 * graph order. Each node of the graph is listed once; the graph is not changed.
 */
public class Traversal {
  private Graph2 graph;

  public Traversal() {
  }

  public Traversal(Graph2 graph) {
    this.graph = graph;
  }

  public void setGraph(Graph2 graph) {
    this.graph = graph;
  }

  public Graph2 getGraph() {
    return graph;
  }

  /**
   * Appends the graph's nodes to result in reverse order of finishing their search.
   */
  public void traverse(NodeList result) {
    Node2[] nodes = graph.getNodeArray();
    boolean[] seen = new boolean[graph.nodeIndexBound()];
    ArrayList finished = new ArrayList(nodes.length);
    for (int i = 0; i < nodes.length; i++) {
      if (seen[nodes[i].index()]) {
        continue;
      }
      // Explicit stack of (node, cursor over its outgoing edges).
      ArrayList stack = new ArrayList();
      seen[nodes[i].index()] = true;
      stack.add(new Object[]{nodes[i], nodes[i].outEdges()});
      while (!stack.isEmpty()) {
        Object[] top = (Object[]) stack.get(stack.size() - 1);
        EdgeCursor ec = (EdgeCursor) top[1];
        if (ec.ok()) {
          Edge2 e = ec.edge();
          ec.advance();
          Node2 t = e.target();
          if (!seen[t.index()]) {
            seen[t.index()] = true;
            stack.add(new Object[]{t, t.outEdges()});
          }
        } else {
          stack.remove(stack.size() - 1);
          finished.add(top[0]);
        }
      }
    }
    for (int i = finished.size() - 1; i >= 0; i--) {
      result.append(finished.get(i));
    }
  }
}
