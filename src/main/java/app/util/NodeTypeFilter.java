package app.util;

import app.graph.DataMap;
import app.graph.Graph2;
import app.graph.NodeCursor;

/**
 * Shows only the nodes of one type, as given by a node type map, by hiding the others.
 */
public class NodeTypeFilter {
  private final Graph2 graph;
  private final DataMap types;
  private final GraphHider hider;

  public NodeTypeFilter(Graph2 graph, DataMap types) {
    this.graph = graph;
    this.types = types;
    this.hider = new GraphHider(graph);
  }

  /**
   * Restores the graph, then hides every node whose type differs from type (null is a type too).
   */
  public void showOnly(Object type) {
    restore();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
      Object t = types.get(nc.node());
      if (type == null ? t != null : !type.equals(t)) {
        hider.hide(nc.node());
      }
    }
  }

  public void restore() {
    hider.unhideAll();
  }
}
