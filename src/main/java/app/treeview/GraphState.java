package app.treeview;

import app.graph.Node2;

/**
 * The hierarchy bookkeeping of one graph of a registry.
 */
final class GraphState {
  private final NodePainterRegistry registry;

  GraphState(NodePainterRegistry registry) {
    this.registry = registry;
  }

  /**
   * Forgets the node: its group state and its parent; its children go to its parent.
   */
  void nodeRemoved(Node2 node) {
    registry.forget(node);
  }
}
