package app.util;

import app.graph.ChainMap;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;

/**
 * Nodes picked out of a graph, in the order picked. assignIndices registers them in the graph
 * under the selected-nodes key with their positions.
 */
public class NodeSelection {
  private final Graph2 graph;
  private final NodeList nodes = new NodeList();

  public NodeSelection(Graph2 graph) {
    this.graph = graph;
  }

  public void add(Node2 n) {
    if (!nodes.contains(n)) {
      nodes.add(n);
    }
  }

  public NodeList getNodes() {
    return nodes;
  }

  /**
   * The selected nodes that hold other nodes (group nodes, see TreeWrapper).
   */
  public NodeCursor getGroups() {
    app.layout.wrap.TreeWrapper tree = new app.layout.wrap.TreeWrapper(graph);
    NodeList groups = new NodeList();
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.advance()) {
      if (tree.isGroup(nc.node())) {
        groups.add(nc.node());
      }
    }
    tree.dispose();
    return groups.nodes();
  }

  /**
   * Gives each selected node its position in the selection through a node map registered in the
   * graph under ConfigKeys.SELECTED_KEY.
   */
  public void assignIndices() {
    ChainMap index = Maps.createNodeMap();
    int i = 0;
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.advance()) {
      index.setInt(nc.node(), i++);
    }
    graph.setDataMap(app.layout.wrap.ConfigKeys.SELECTED_KEY, index);
  }

  /**
   * The graph the nodes were picked from.
   */
  public Object getPayload() {
    return graph;
  }
}
