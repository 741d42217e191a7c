package app.layout.wrap;

import app.graph.Node2;

/**
 * The nesting of nodes in group nodes: which nodes are laid out as groups, and the group each node
 * sits in.
 */
public interface LayoutHelper {
  boolean isLaidOut(Node2 node);

  /**
   * The group node holding the node; null at the top.
   */
  Node2 nextNeighbour(Node2 node);
}
