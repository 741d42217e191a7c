package app.layout;

import app.graph.Edge2;
import core.geom.Bounds;

/**
 * The box of a label of an edge.
 */
public class CoreEdgeLabelLayout {
  private final Edge2 edge;
  Bounds box;
  private Object labelModel;

  public CoreEdgeLabelLayout(Edge2 edge, Bounds box) {
    this.edge = edge;
    this.box = box;
  }

  public Edge2 getEdge() {
    return edge;
  }

  public Bounds getBox() {
    return box;
  }

  public void setBox(Bounds box) {
    this.box = box;
  }

  /**
   * The model the label's positions are taken from; null when it has none.
   */
  public Object getLabelModel() {
    return labelModel;
  }

  public void setLabelModel(Object labelModel) {
    this.labelModel = labelModel;
  }
}
