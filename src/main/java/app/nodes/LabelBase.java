/*
 * Holds one shared measurer that sizes NodeStyle labels and hit-tests any label against its
 * geometry.
 */
package app.nodes;

import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * Label defaults: the measurer that sizes a label to its text or icon.
 */
final class LabelBase {
  static final LabelMeasurer defaults = new LabelMeasurer() {
    public void layout(NodeLabel label, FontRenderContext ctx) {
      // Labels that are not NodeStyle are left with their size unchanged.
      if (label instanceof NodeStyle) {
        NodeStyle s = (NodeStyle) label;
        double w = 0;
        double h = 0;
        if (s.getIcon() != null) {
          w = s.getIcon().getIconWidth();
          h = s.getIcon().getIconHeight();
        }
        String text = s.getText();
        if (text != null && text.length() > 0) {
          Rectangle2D r = s.getFont().getStringBounds(text, ctx);
          // The gap is added only when there is both an icon and text, and the height is the
          // taller of the two; for example, an icon of 16x16, a gap of 4 and text of 40x12 give
          // 60x16.
          w += r.getWidth() + (s.getIcon() != null ? s.getIconGap() : 0);
          h = Math.max(h, r.getHeight());
        }
        s.setSize(w, h);
      }
    }

    public boolean hit(NodeLabel label, double px, double py) {
      return label.getGeometry().contains(px, py, true);
    }
  };

  private LabelBase() {
  }
}
