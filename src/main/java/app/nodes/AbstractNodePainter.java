package app.nodes;

import java.awt.Graphics2D;

/**
 * Paints a node layer of a node object: paint draws body and labels, paintNode the body only.
 */
abstract class AbstractNodePainter {
  private GraphObject node;

  void setNode(GraphObject node) {
    this.node = node;
  }

  GraphObject getNode() {
    return node;
  }

  void paint(Graphics2D g) {
    NodePainter p = NodeDrawer.painterOf(node);
    p.paint(node, g);
    p.paintForeground(node, g);
  }

  void paintNode(Graphics2D g) {
    NodeDrawer.painterOf(node).paint(node, g);
  }

  abstract void drawLayer(Graphics2D g);
}
