package app.util;

import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;

/**
 * Takes a graph apart and puts it back: begin remembers every node and edge and empties the graph;
 * restore puts back every remembered node, then every remembered edge, that is not in the graph.
 */
public class EdgeSpacer {
  private final Graph2 graph;
  private Node2[] nodes = new Node2[0];
  private Edge2[] edges = new Edge2[0];

  public EdgeSpacer(Graph2 graph) {
    this.graph = graph;
  }

  public void begin() {
    nodes = graph.getNodeArray();
    edges = graph.getEdgeArray();
    for (int i = 0; i < nodes.length; i++) {
      graph.removeNode(nodes[i]);
    }
  }

  /**
   * Takes the node (with its edges) out until the next restore.
   */
  public void remove(Node2 n) {
    graph.removeNode(n);
  }

  public void restore() {
    for (int i = 0; i < nodes.length; i++) {
      if (!graph.containsNode(nodes[i])) {
        graph.reInsertNode(nodes[i]);
      }
    }
    for (int i = 0; i < edges.length; i++) {
      if (!graph.containsEdge(edges[i])) {
        graph.reInsertEdge(edges[i]);
      }
    }
  }
}
