package app.nodes;

import java.awt.font.FontRenderContext;

/**
 * Lays out labels and tests points against them.
 */
public interface LabelMeasurer {
  void layout(NodeLabel label, FontRenderContext ctx);

  boolean hit(NodeLabel label, double px, double py);
}
