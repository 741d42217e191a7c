package app.layout;

import app.graph.Node2;
import core.geom.Bounds;

/**
 * The box of a label of a node.
 */
public class CoreNodeLabelLayout {
  private final Node2 node;
  Bounds box;

  public CoreNodeLabelLayout(Node2 node, Bounds box) {
    this.node = node;
    this.box = box;
  }

  public Node2 getNode() {
    return node;
  }

  public Bounds getBox() {
    return box;
  }

  public void setBox(Bounds box) {
    this.box = box;
  }
}
