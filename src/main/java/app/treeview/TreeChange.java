package app.treeview;

import app.graph.Graph2;

/**
 * A hierarchy change sent by a NodePainterRegistry.
 */
public class TreeChange extends GraphChangeEvent {
  public TreeChange(NodePainterRegistry registry, byte changeType, Graph2 container, Object payload) {
    super(registry, changeType, container, payload);
  }
}
