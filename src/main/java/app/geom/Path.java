package app.geom;

import core.geom.ArrowStyle;
import java.util.ArrayList;
import java.util.List;

/**
 * A polyline through points, measured by the distance along it from its first point.
 */
public class Path {
  private final List<ArrowStyle> points = new ArrayList<>();

  public Path(List<? extends ArrowStyle> points) {
    this.points.addAll(points);
  }

  public List<ArrowStyle> getPoints() {
    return points;
  }

  public double length() {
    double length = 0;
    for (int i = 1; i < points.size(); i++) {
      length += points.get(i - 1).distanceTo(points.get(i));
    }
    return length;
  }

  /**
   * The point at the distance along the path, kept to its ends.
   */
  public ArrowStyle pointAt(double distance) {
    for (int i = 1; i < points.size(); i++) {
      ArrowStyle a = points.get(i - 1);
      ArrowStyle b = points.get(i);
      double d = a.distanceTo(b);
      if (distance <= d && d > 0) {
        double t = Math.max(0, distance) / d;
        return new ArrowStyle(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
      }
      distance -= d;
    }
    return points.get(points.size() - 1);
  }

  /**
   * The unit direction of the path at the distance; (1, 0) on a path without length.
   */
  public ArrowStyle directionAt(double distance) {
    for (int i = 1; i < points.size(); i++) {
      ArrowStyle a = points.get(i - 1);
      ArrowStyle b = points.get(i);
      double d = a.distanceTo(b);
      if (d > 0 && (distance <= d || i == points.size() - 1)) {
        return new ArrowStyle((b.x - a.x) / d, (b.y - a.y) / d);
      }
      distance -= d;
    }
    return new ArrowStyle(1, 0);
  }
}
