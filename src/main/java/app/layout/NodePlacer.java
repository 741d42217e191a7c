package app.layout;

import app.graph.Node2;

/**
 * Puts nodes at places.
 */
public final class NodePlacer {
  private NodePlacer() {
  }

  /**
   * Moves the node's upper-left corner to (x, y).
   */
  public static void place(CoreLayoutGraph layout, Node2 node, double x, double y) {
    layout.setLocation(node, x, y);
  }
}
