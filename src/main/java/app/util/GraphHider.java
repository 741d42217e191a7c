package app.util;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.Graph2;
import app.graph.Node2;
import java.util.ArrayList;

/**
 * Hides nodes (with their edges) and edges of a graph and puts them all back on request.
 */
public class GraphHider {
  private final Graph2 graph;
  private final ArrayList nodes = new ArrayList();
  private final ArrayList edges = new ArrayList();
  private Node2[] shownNodes;
  private Edge2[] shownEdges;

  public GraphHider(Graph2 graph) {
    this.graph = graph;
  }

  public void hide(Node2 n) {
    for (EdgeCursor ec = n.edges(); ec.ok(); ec.advance()) {
      if (graph.containsEdge(ec.edge())) {
        hide(ec.edge());
      }
    }
    graph.removeNode(n);
    nodes.add(n);
  }

  public void hide(Edge2 e) {
    graph.hideEdge(e);
    edges.add(e);
  }

  /**
   * Puts back every hidden node, then every hidden edge, in the order they were hidden.
   */
  public void unhideAll() {
    for (int i = 0; i < nodes.size(); i++) {
      graph.reInsertNode((Node2) nodes.get(i));
    }
    for (int i = 0; i < edges.size(); i++) {
      graph.reInsertEdge((Edge2) edges.get(i));
    }
    nodes.clear();
    edges.clear();
  }

  /**
   * Remembers which nodes and edges are shown now, for {@link #restore}.
   */
  public void begin() {
    shownNodes = graph.getNodeArray();
    shownEdges = graph.getEdgeArray();
  }

  /**
   * Shows again every node, then every edge, that was shown at {@link #begin} and is hidden now.
   */
  public void restore() {
    for (int i = 0; i < shownNodes.length; i++) {
      if (!graph.containsNode(shownNodes[i])) {
        graph.reInsertNode(shownNodes[i]);
      }
    }
    for (int i = 0; i < shownEdges.length; i++) {
      if (!graph.containsEdge(shownEdges[i])) {
        graph.reInsertEdge(shownEdges[i]);
      }
    }
  }
}
