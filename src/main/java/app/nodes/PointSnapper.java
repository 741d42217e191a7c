package app.nodes;

import core.geom.ArrowStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Snaps to the nearest of a set of points within its distance.
 */
public class PointSnapper {
  private final List points = new ArrayList();
  private final double distance;

  public PointSnapper(double distance) {
    this.distance = distance;
  }

  public void addSnapPoint(ArrowStyle p) {
    points.add(p);
  }

  static List getSnapSource(PointSnapper snapper) {
    return snapper.points;
  }

  /**
   * The point of the source nearest to (x,y) no farther than the snapper's distance, or null.
   */
  static ArrowStyle findSnapPoint(PointSnapper snapper, double x, double y, List source) {
    ArrowStyle best = null;
    double bestDist = snapper.distance;
    ArrowStyle at = new ArrowStyle(x, y);
    for (int i = 0; i < source.size(); i++) {
      ArrowStyle p = (ArrowStyle) source.get(i);
      double d = p.distanceTo(at);
      if (d <= bestDist) {
        best = p;
        bestDist = d;
      }
    }
    return best;
  }

  /**
   * The constraint that applies this snapper.
   */
  public SnapConstraint createConstraint() {
    return new SnapFilter(this, distance);
  }
}
