package app.nodes;

import core.geom.ArrowStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawable side of an edge: its bends, arrowheads and labels.
 */
public class EdgeStyleEditor {
  private final List bends = new ArrayList();
  private final List labels = new ArrayList();
  private ArrowStyle sourceArrow = ArrowStyle.NONE;
  private ArrowStyle targetArrow = ArrowStyle.NONE;

  public EdgeStyleEditor() {
  }

  public EdgeStyleEditor(EdgeStyleEditor e) {
    bends.addAll(e.bends);
    sourceArrow = e.sourceArrow;
    targetArrow = e.targetArrow;
  }

  public List getBends() {
    return bends;
  }

  public void addBend(double x, double y) {
    bends.add(new java.awt.geom.Point2D.Double(x, y));
  }

  /**
   * Drops all bends, so the edge runs straight between its end nodes.
   */
  public void resetRoute() {
    bends.clear();
  }

  public ArrowStyle getSourceArrow() {
    return sourceArrow;
  }

  public void setSourceArrow(ArrowStyle arrow) {
    sourceArrow = arrow;
  }

  public ArrowStyle getTargetArrow() {
    return targetArrow;
  }

  public void setTargetArrow(ArrowStyle arrow) {
    targetArrow = arrow;
  }

  public void addLabel(NodeStyle label) {
    labels.add(label);
  }

  /**
   * The labels, by index.
   */
  public int size() {
    return labels.size();
  }

  public NodeStyle get(int index) {
    return (NodeStyle) labels.get(index);
  }
}
