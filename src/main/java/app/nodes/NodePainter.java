package app.nodes;

import java.awt.Graphics2D;

/**
 * Realizer-configuration role: paints a node, first its body, then what lies on top of it.
 */
public interface NodePainter {
  void paint(GraphObject node, Graphics2D g);

  void paintForeground(GraphObject node, Graphics2D g);
}
