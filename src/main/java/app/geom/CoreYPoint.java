package app.geom;

import core.geom.ArrowStyle;

/**
 * An immutable point of a layout; it can stand in lists of {@link ArrowStyle} points.
 */
public class CoreYPoint extends ArrowStyle {
  public CoreYPoint(double x, double y) {
    super(x, y);
  }
}
