package app.layout.core;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes a graph acyclic along a node order. The order comes from the partitioner (a plain
 * depth-first traversal when there is none). Every edge that runs against the order is turned
 * round, marked in the layout state with the node it used to leave as its data. Edges with an end
 * that the order does not hold are hidden and listed by getRemovedEdges.
 */
public class LayoutStageBase {
  protected app.graph.core.Traversal partitioner;
  private final EdgeUpdate removed = new EdgeUpdate();

  public EdgeUpdate getRemovedEdges() {
    return removed;
  }

  public void apply(LayoutState layout) {
    Graph2 graph = layout.getGraph();
    app.graph.core.Traversal order = partitioner;
    if (order == null) {
      order = new app.graph.core.Traversal();
      order.setGraph(graph);
    }
    NodeList nodes = new NodeList();
    order.traverse(nodes);

    Map rank = new HashMap();
    int i = 0;
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.advance()) {
      rank.put(nc.node(), i++);
    }
    removed.clear();
    Edge2[] edges = graph.getEdgeArray();
    for (int k = 0; k < edges.length; k++) {
      Edge2 e = edges[k];
      if (!graph.containsEdge(e)) {
        continue;
      }
      Integer s = (Integer) rank.get(e.source());
      Integer t = (Integer) rank.get(e.target());
      if (s == null || t == null) {
        graph.hideEdge(e);
        removed.add(e);
      } else if (s > t) {
        Node2 from = e.source();
        graph.reconnectEdge(e, e.target(), from);
        layout.setMarked(e, true);
        layout.setData(e, from);
      }
    }
  }
}
