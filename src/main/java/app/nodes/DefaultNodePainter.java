package app.nodes;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Fills the node box with its fill colour and outlines it with its line colour and stroke; the
 * labels go on top.
 */
public class DefaultNodePainter implements NodePainter {
  public void paint(GraphObject node, Graphics2D g) {
    Rectangle2D r = new Rectangle2D.Double(node.getX(), node.getY(), node.getWidth(), node.getHeight());
    if (node.getFillColor() != null) {
      g.setColor(node.getFillColor());
      g.fill(r);
    }
    if (node.getLineColor() != null) {
      g.setColor(node.getLineColor());
      if (node.getPenStroke() != null) {
        g.setStroke(node.getPenStroke());
      }
      g.draw(r);
    }
  }

  public void paintForeground(GraphObject node, Graphics2D g) {
    for (int i = 0; i < node.getLabelCount(); i++) {
      node.get(i).paint(g);
    }
  }
}
