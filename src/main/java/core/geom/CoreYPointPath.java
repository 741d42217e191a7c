package core.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An immutable sequence of points.
 */
public class CoreYPointPath {
  private final List points;

  public CoreYPointPath(Collection points) {
    this.points = new ArrayList(points);
  }

  public int length() {
    return points.size();
  }

  public ArrowStyle getPoint(int i) {
    return (ArrowStyle) points.get(i);
  }

  /**
   * The points as a new list.
   */
  public List toList() {
    return new ArrayList(points);
  }
}
