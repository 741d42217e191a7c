/*
 * Wraps a node layout as a rule provider whose bounds are rebuilt from the layout's current
 * position and size on each call.
 */
package routing.sweep;

import app.layout.NodeLayout2;
import core.geom.Bounds;
import core.geom.RuleProvider;

/**
 * A node box that routes must not cross.
 */
class BarrierNode implements RuleProvider {
  private final NodeLayout2 box;

  BarrierNode(NodeLayout2 box) {
    this.box = box;
  }

  NodeLayout2 getNode() {
    return box;
  }

  public Bounds getBounds() {
    return new Bounds(box.getX(), box.getY(), box.getWidth(), box.getHeight());
  }
}
