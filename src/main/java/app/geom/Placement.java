package app.geom;

import core.geom.Bounds;
import core.geom.RuleProvider;

/**
 * A box that may be turned: its anchor (x, y) is the corner from which the up vector points along
 * the left side (height) and the right vector, the up vector turned a quarter clockwise, along the
 * bottom side (width). The up vector (0, -1) gives an upright box whose anchor is its lower-left
 * corner.
 */
public class Placement implements RuleProvider {
  private final double x;
  private final double y;
  private final double width;
  private final double height;
  private final double upX;
  private final double upY;

  /**
   * The up vector is made unit length; (0, 0) counts as upright.
   */
  public Placement(double x, double y, double width, double height, double upX, double upY) {
    double len = Math.hypot(upX, upY);
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.upX = len == 0 ? 0 : upX / len;
    this.upY = len == 0 ? -1 : upY / len;
  }

  public double getAnchorX() {
    return x;
  }

  public double getAnchorY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public double getUpX() {
    return upX;
  }

  public double getUpY() {
    return upY;
  }

  /**
   * The four corners as x0, y0, x1, y1, ...: anchor, top-left, top-right, bottom-right.
   */
  public double[] corners() {
    double rx = -upY;
    double ry = upX;
    return new double[]{
        x, y,
        x + upX * height, y + upY * height,
        x + upX * height + rx * width, y + upY * height + ry * width,
        x + rx * width, y + ry * width};
  }

  /**
   * The smallest upright box holding this one.
   */
  public Bounds getBounds() {
    double[] c = corners();
    double minX = c[0];
    double minY = c[1];
    double maxX = c[0];
    double maxY = c[1];
    for (int i = 2; i < c.length; i += 2) {
      minX = Math.min(minX, c[i]);
      maxX = Math.max(maxX, c[i]);
      minY = Math.min(minY, c[i + 1]);
      maxY = Math.max(maxY, c[i + 1]);
    }
    return new Bounds(minX, minY, maxX - minX, maxY - minY);
  }
}
