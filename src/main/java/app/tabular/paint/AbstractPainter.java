package app.tabular.paint;

import app.nodes.GraphObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base of the painters of table parts: keeps one outline per painted part and paints with the
 * border stroke and colour of the part's style.
 */
abstract class AbstractPainter {
  private final PaintContextWrapper tag;
  private final Map outlines = new WeakHashMap();
  private double arrowWidth;
  private double arrowHeight;

  AbstractPainter(PaintContextWrapper tag) {
    this.tag = tag;
  }

  void setArrowSize(double width, double height) {
    arrowWidth = width;
    arrowHeight = height;
    outlines.clear();
  }

  /**
   * The outline of the part: its top and bottom and the arrow size; the path object is kept and
   * reused while the box stays the same.
   */
  Outline getOutline(GraphObject no) {
    Rectangle2D b = PainterUtils.getBounds(no);
    Outline o = (Outline) outlines.get(no);
    if (o == null || o.left != b.getX() || o.top != b.getY() || o.bottom != b.getMaxY()) {
      o = new Outline(b.getX(), b.getY(), b.getMaxY(), arrowWidth, arrowHeight);
      outlines.put(no, o);
    }
    return o;
  }

  /**
   * Paints the part with its style's border stroke and colour (the highlight border colour when
   * highlighted); nothing without a style or colour.
   */
  void paint(GraphObject no, Graphics2D g, Stroke fallback, boolean highlighted) {
    NodePainter style = getStyle(no);
    if (style == null) {
      return;
    }
    Color c = highlighted ? style.getHighlightBorderColor(no) : style.getBorderColor(no);
    if (c == null) {
      return;
    }
    Stroke s = style.getBorderStroke(no);
    Stroke old = g.getStroke();
    Color oldColor = g.getColor();
    g.setStroke(s != null ? s : fallback);
    g.setColor(c);
    paint(no, g, highlighted);
    g.setStroke(old);
    g.setColor(oldColor);
  }

  abstract void paint(GraphObject no, Graphics2D g, boolean highlighted);

  abstract NodePainter getStyle(GraphObject no);
}
