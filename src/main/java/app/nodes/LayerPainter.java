package app.nodes;

import java.awt.Graphics2D;

/**
 * Simple subclass of AbstractNodePainter that draws its layer with
 * {@link AbstractNodePainter#paint(java.awt.Graphics2D)}.
 */
class LayerPainter extends AbstractNodePainter
{

  /**
   * Draws the layer by delegating to the
   * {@link AbstractNodePainter#paint(java.awt.Graphics2D)} method.
   */
  void drawLayer(Graphics2D g) {
    // Uses paint(g), whereas AltLayerPainter draws through paintNode(g) instead.
    paint(g);
  }
}
