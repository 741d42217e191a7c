/*
 * Draws the line first. Unless the two points coincide, it then fills a triangle whose tip is at
 * (x2,y2) and whose base lies LENGTH back along the line, HALF_WIDTH to each side.
 */
package app.nodes;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * Draws a filled arrow head at the end of a line from (x1,y1) to (x2,y2), and the line.
 */
final class ArrowPainter {
  private static final double LENGTH = 6.0;
  private static final double HALF_WIDTH = 3.0;

  private ArrowPainter() {
  }

  static void paintArrow(Graphics2D g, double x1, double y1, double x2, double y2) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    double len = Math.sqrt(dx * dx + dy * dy);
    g.draw(new java.awt.geom.Line2D.Double(x1, y1, x2, y2));
    // Equal points give no direction, and dividing by a zero len would produce NaN corners.
    if (len == 0) {
      return;
    }
    // Unit vector along the line; (-uy, ux) is its perpendicular. From (0,0) to (10,0) the head
    // corners are (4,3) and (4,-3).
    double ux = dx / len;
    double uy = dy / len;
    GeneralPath head = new GeneralPath();
    head.moveTo((float) x2, (float) y2);
    head.lineTo((float) (x2 - ux * LENGTH - uy * HALF_WIDTH), (float) (y2 - uy * LENGTH + ux * HALF_WIDTH));
    head.lineTo((float) (x2 - ux * LENGTH + uy * HALF_WIDTH), (float) (y2 - uy * LENGTH - ux * HALF_WIDTH));
    head.closePath();
    g.fill(head);
  }
}
