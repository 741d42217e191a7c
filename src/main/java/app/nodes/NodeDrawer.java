/*
 * Paints a canvas in two passes over its cursors. All edges come first, so node painters draw over
 * the edge lines, then each node is painted with the painter chosen by painterOf. drawDetails uses
 * one default painter for every node and skips edges and foregrounds.
 */
package app.nodes;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.NodeCursor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Draws a canvas: edges as lines through their bends, then nodes with their painters; the detail
 * pass draws node boxes only.
 */
public class NodeDrawer {
  public void draw(Graphics2D g, Canvas canvas) {
    g.setColor(Color.black);
    for (EdgeCursor c = canvas.edges(); c.ok(); c.advance()) {
      drawEdge(g, canvas, c.current());
    }
    for (NodeCursor c = canvas.nodes(); c.ok(); c.advance()) {
      GraphObject o = canvas.getNodeObject(c.current());
      NodePainter p = painterOf(o);
      p.paint(o, g);
      p.paintForeground(o, g);
    }
  }

  public void drawDetails(Graphics2D g, Canvas canvas) {
    // One painter instance serves all nodes in this pass.
    NodePainter p = new DefaultNodePainter();
    for (NodeCursor c = canvas.nodes(); c.ok(); c.advance()) {
      p.paint(canvas.getNodeObject(c.current()), g);
    }
  }

  /**
   * The configured painter of a node context, the default painter otherwise.
   */
  static NodePainter painterOf(GraphObject o) {
    if (o instanceof NodeContext && ((NodeContext) o).config != null && ((NodeContext) o).config.painter != null) {
      return ((NodeContext) o).config.painter;
    }
    // A new default painter is made on each call when no configured one exists.
    return new DefaultNodePainter();
  }

  private void drawEdge(Graphics2D g, Canvas canvas, Edge2 e) {
    GraphObject s = canvas.getNodeObject(e.getSource());
    GraphObject t = canvas.getNodeObject(e.getTarget());
    // Each edge runs from the source centre through its bends in list order to the target centre;
    // with no bends it is one straight line.
    Point2D last = new Point2D.Double(s.getCenterX(), s.getCenterY());
    List bends = canvas.getEdgeObject(e).getBends();
    for (int i = 0; i < bends.size(); i++) {
      Point2D p = (Point2D) bends.get(i);
      g.draw(new Line2D.Double(last, p));
      last = p;
    }
    g.draw(new Line2D.Double(last, new Point2D.Double(t.getCenterX(), t.getCenterY())));
  }
}
