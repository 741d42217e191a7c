package app.geom;

import core.geom.ArrowStyle;

/**
 * A point of an edge route.
 */
public class RouteEdge extends ArrowStyle {
  public RouteEdge(double x, double y) {
    super(x, y);
  }
}
