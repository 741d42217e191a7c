package app.treeview;

import app.graph.Edge2;
import app.graph.Node2;

/**
 * Told when an edge comes back into a graph or gets other end nodes, with its former end nodes.
 */
public interface EdgeChangeListener {
  void applyEndpointStyles(Edge2 edge, boolean isReinsert, Node2 oldSourceNode, Node2 oldTargetNode);
}
