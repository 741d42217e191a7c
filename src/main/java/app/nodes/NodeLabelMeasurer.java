package app.nodes;

import java.awt.font.FontRenderContext;

/**
 * Measurer that lays out {@code NodeStyle} labels via the label defaults,
 * widens or heightens them to fit their label object depending on the
 * position, and hit tests labels against their geometry.
 */
final class NodeLabelMeasurer implements LabelMeasurer
{
  /**
   * Measures the bounds of the given node label. If the given model object is not a node
   * style instance the method returns.
   * <br>
   * The basic layout is delegated to {@code LabelBase.defaults}.
   *
   * @param ntl the actual model object that should be measured
   * @param ctx used for measuring text
   */
  public void layout(NodeLabel ntl, FontRenderContext ctx) {
    // Labels that are not NodeStyle are left untouched, without even the default layout.
    if (ntl instanceof NodeStyle) {
      NodeStyle nl = (NodeStyle)ntl;
      LabelBase.defaults.layout(ntl, ctx);
      // Cleared after the default layout and before the size is adjusted here.
      nl.dirty = false;
      double h = nl.height;
      double w = nl.width;
      GraphObject go;
      // 1: fit width, 2: fit height, 3: fit both
      switch (nl.position) {
        case 1:
          go = nl.getLabelObject();
          if (go != null) {
            w = Math.max(w, go.getWidth());
          }
          break;
        case 2:
          go = nl.getLabelObject();
          if (go != null) {
            h = Math.max(h, go.getHeight());
          }
          break;
        case 3:
          go = nl.getLabelObject();
          if (go != null) {
            w = Math.max(w, go.getWidth());
            h = Math.max(h, go.getHeight());
          }
          break;
        default:
          break;
      }
      // Always called, so any other position keeps the size from the default layout.
      nl.setSize(w, h);
    }
  }

  /**
   * Tests whether or not the specified coordinates are inside the given node label.
   *
   * @param ntl the label that will be tested for hits
   * @param px x coordinate to test for
   * @param py y coordinate to test for
   * @return {@code true} if the given point is inside the geometry of the
   *         specified label
   */
  public boolean hit(NodeLabel ntl, double px, double py) {
    return ntl.getGeometry().contains(px, py, true);
  }
}
