package app.treeview;

import app.geom.Insets2D;
import app.nodes.GraphObject;
import app.nodes.NodeContext;

import java.awt.geom.Rectangle2D;

/**
 * Lays a group node out around its members and reports its box and insets.
 */
public class GroupNodeDecorator implements NodeDecorator {
  public void layoutNode(GraphObject node) {
    if (node instanceof NodeContext && node.getNode() != null) {
      NodePainterRegistry registry = NodePainterRegistry.forGraph(node.getNode().getGraph());
      if (registry != null) {
        registry.updateBounds((NodeContext) node);
      }
    }
  }

  public Rectangle2D getBounds(GraphObject node) {
    return new Rectangle2D.Double(node.getX(), node.getY(), node.getWidth(), node.getHeight());
  }

  /**
   * A group host's insets; none for other nodes.
   */
  public Insets2D getInsets(GraphObject node) {
    if (node instanceof GroupNodeHost) {
      return ((GroupNodeHost) node).getInsets();
    }
    return new Insets2D(0, 0, 0, 0);
  }
}
