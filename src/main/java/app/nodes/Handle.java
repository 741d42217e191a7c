package app.nodes;

import core.geom.ArrowStyle;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * A handle of a given kind at a point (its style) on a side (flags: 1 top, 2 bottom, 4 left,
 * 8 right) that may be dragged between a lower and an upper bound.
 */
class Handle {
  private final byte kind;
  private final byte side;
  private final ArrowStyle style;
  private final double lowerBound;
  private final double upperBound;
  private final Object owner;
  private final double size;

  Handle(byte kind, byte side, ArrowStyle style, double lowerBound, double upperBound, Object owner, double size) {
    this.kind = kind;
    this.side = side;
    this.style = style;
    this.lowerBound = lowerBound;
    this.upperBound = upperBound;
    this.owner = owner;
    this.size = size;
  }

  byte getKind() {
    return kind;
  }

  byte getSide() {
    return side;
  }

  ArrowStyle getStyle() {
    return style;
  }

  double getLowerBound() {
    return lowerBound;
  }

  double getUpperBound() {
    return upperBound;
  }

  Object getOwner() {
    return owner;
  }

  /**
   * The given area grown by the handle size on every side, in whole units.
   */
  protected Rectangle expandedBounds(Rectangle2D area) {
    Rectangle r = area.getBounds();
    r.grow((int) Math.ceil(size), (int) Math.ceil(size));
    return r;
  }
}
