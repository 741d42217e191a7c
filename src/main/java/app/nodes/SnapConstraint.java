package app.nodes;

import core.geom.ArrowStyle;

import java.awt.geom.Point2D;

/**
 * A rule that moves a dragged point onto something within a distance; flags tell which
 * coordinates earlier rules have already fixed (bit 1 x, bit 2 y).
 */
public abstract class SnapConstraint {
  private final double distance;
  private final SnapContext context;

  protected SnapConstraint(double distance) {
    this(distance, null);
  }

  protected SnapConstraint(double distance, SnapContext context) {
    this.distance = distance;
    this.context = context;
  }

  public double getDistance() {
    return distance;
  }

  public SnapContext getContext() {
    return context;
  }

  public abstract boolean accepts(ArrowStyle location, ArrowStyle candidate, byte flags);

  public abstract byte snap(ArrowStyle location, Point2D.Double point, byte flags);
}
