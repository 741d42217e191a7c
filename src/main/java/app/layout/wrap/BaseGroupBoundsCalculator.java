package app.layout.wrap;

import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.CoreLayoutGraph;
import app.layout.NodeLayout2;

import java.awt.geom.Rectangle2D;

/**
 * The box of a group: the union of the boxes of the nodes in it, grown by the insets on each side
 * (for an empty group, the group node's own box).
 */
public class BaseGroupBoundsCalculator implements GroupBoundsCalculator {
  private double insets = 15;

  public double getInsets() {
    return insets;
  }

  public void setInsets(double insets) {
    this.insets = insets;
  }

  public Rectangle2D calculateBounds(CoreLayoutGraph graph, Node2 groupNode, NodeList children) {
    Rectangle2D r = null;
    for (NodeCursor nc = children.nodes(); nc.ok(); nc.advance()) {
      NodeLayout2 l = graph.getNodeLayout(nc.node());
      Rectangle2D b = new Rectangle2D.Double(l.getX(), l.getY(), l.getWidth(), l.getHeight());
      r = r == null ? b : r.createUnion(b);
    }
    if (r == null) {
      NodeLayout2 l = graph.getNodeLayout(groupNode);
      return new Rectangle2D.Double(l.getX(), l.getY(), l.getWidth(), l.getHeight());
    }
    return adjustBounds(graph, groupNode, children, r);
  }

  /**
   * The bounds grown by the insets on every side.
   */
  protected Rectangle2D adjustBounds(CoreLayoutGraph graph, Node2 groupNode, NodeList children, Rectangle2D bounds) {
    return new Rectangle2D.Double(bounds.getX() - insets, bounds.getY() - insets,
        bounds.getWidth() + 2 * insets, bounds.getHeight() + 2 * insets);
  }
}
