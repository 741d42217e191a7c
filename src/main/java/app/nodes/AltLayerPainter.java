package app.nodes;

import java.awt.Graphics2D;

/**
 * Subclass of AbstractNodePainter that draws its layer with
 * {@link AbstractNodePainter#paintNode(java.awt.Graphics2D)}.
 */
class AltLayerPainter extends AbstractNodePainter
{
  /**
   * Draws the layer by delegating to
   * {@code paintNode(g)}.
   */
  void drawLayer(Graphics2D g) {
    // Uses paintNode(g), unlike LayerPainter which calls paint(g).
    paintNode(g);
  }
}
