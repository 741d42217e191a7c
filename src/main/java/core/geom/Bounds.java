/*
 * An axis-parallel rectangle given by its lower corner (x, y) and its size. getMaxX and getMaxY
 * give the far edges, and intersects and contains test against them with closed edges, so a shared
 * border counts.
 */
package core.geom;

/**
 * An axis-parallel rectangle.
 */
public class Bounds implements RuleProvider {
  public final double x;
  public final double y;
  public final double width;
  public final double height;

  public Bounds(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public double getMaxX() {
    return x + width;
  }

  public double getMaxY() {
    return y + height;
  }

  /**
   * True when the two rectangles share a point (touching counts).
   */
  public boolean intersects(Bounds b) {
    // Two rectangles meet unless one lies wholly to a side of the other: (0,0,2,2) and (2,1,1,1)
    // share the edge x = 2 and intersect.
    return x <= b.getMaxX() && b.x <= getMaxX() && y <= b.getMaxY() && b.y <= getMaxY();
  }

  public boolean contains(double px, double py) {
    return px >= x && px <= getMaxX() && py >= y && py <= getMaxY();
  }

  /**
   * A box is its own extent.
   */
  public Bounds getBounds() {
    return this;
  }

  public double x() {
    return x;
  }

  public double y() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }
}
