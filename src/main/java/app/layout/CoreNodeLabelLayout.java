package app.layout;

import app.graph.Node2;
import app.geom.Placement;
import core.geom.Bounds;
import core.geom.CoreYDimension;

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

  CandidateStrategy strategy;
  Object target;
  Placement placement;

  /**
   * The model that places the label, or null.
   */
  public CandidateStrategy getStrategy() {
    return strategy;
  }

  /**
   * The model parameter the label is placed by, or null.
   */
  public Object getTarget() {
    return target;
  }

  /**
   * The label's place; without one set, upright in its box.
   */
  public Placement getPlacement() {
    return placement != null ? placement : new Placement(box.x, box.getMaxY(), box.width, box.height, 0, -1);
  }

  public CoreYDimension getDimension() {
    return getPlacement().getSize();
  }
}
