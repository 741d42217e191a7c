package core.geom;

/**
 * A line segment between two points; it may be marked blocked and may carry a style.
 */
public class Segment implements RuleProvider {
  private final Point start;
  private final Point end;
  private ArrowStyle style;
  private boolean blocked;

  public Segment(Point start, Point end) {
    this.start = start;
    this.end = end;
  }

  /**
   * A segment of no length at (x, y).
   */
  public Segment(double x, double y) {
    this(new Point(x, y), new Point(x, y));
  }

  /**
   * The x of the start point.
   */
  public double getX() {
    return start.x;
  }

  /**
   * The y of the start point.
   */
  public double getY() {
    return start.y;
  }

  public Point getStart() {
    return start;
  }

  public Point getEnd() {
    return end;
  }

  public double getLength() {
    return Point.distance(start, end);
  }

  /**
   * The smallest rectangle holding the segment.
   */
  public Bounds getBounds() {
    double x = Math.min(start.x, end.x);
    double y = Math.min(start.y, end.y);
    return new Bounds(x, y, Math.abs(end.x - start.x), Math.abs(end.y - start.y));
  }

  public boolean overlaps(Bounds b) {
    return getBounds().intersects(b);
  }

  public boolean isBlocked() {
    return blocked;
  }

  public void setBlocked(boolean blocked) {
    this.blocked = blocked;
  }

  public ArrowStyle getStyle() {
    return style;
  }

  public void setStyle(ArrowStyle style) {
    this.style = style;
  }

  /**
   * The style both segments carry, or null when they differ or have none.
   */
  public static ArrowStyle styleBetween(Segment a, Segment b) {
    return a.style != null && a.style.equals(b.style) ? a.style : null;
  }
}
