package routing.sweep;

import app.graph.Node2;
import core.geom.Bounds;
import core.geom.RuleProvider;

/**
 * A port of a node: the node's bounds and the reach the port serves; an attached port is in use.
 */
class PortEnd implements RuleProvider {
  private final Node2 node;
  private final Bounds bounds;
  private final Bounds reach;
  private final boolean attached;

  PortEnd(Node2 node, Bounds bounds, Bounds reach, boolean attached) {
    this.node = node;
    this.bounds = bounds;
    this.reach = reach;
    this.attached = attached;
  }

  Node2 getNode() {
    return node;
  }

  public Bounds getBounds() {
    return bounds;
  }

  Bounds getReach() {
    return reach;
  }

  static boolean isAttached(PortEnd p) {
    return p.attached;
  }

  static Node2 getPortNode(PortEnd p) {
    return p.node;
  }
}
