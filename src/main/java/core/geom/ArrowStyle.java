package core.geom;

/**
 * An immutable (x, y) value: a point of a path, or a style key that styles are told apart by.
 * {@link #NONE} stands for no style.
 */
public class ArrowStyle {
  public static final ArrowStyle NONE = new ArrowStyle(Double.NaN, Double.NaN);

  public final double x;
  public final double y;
  /**
   * As the style at an edge end: the end's base amount and its scale, the x and y of the value.
   */
  public final double base;
  public final double scale;

  public ArrowStyle(double x, double y) {
    this.x = x;
    this.y = y;
    this.base = x;
    this.scale = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double distanceTo(ArrowStyle other) {
    return Math.hypot(x - other.x, y - other.y);
  }

  public boolean equals(Object o) {
    if (!(o instanceof ArrowStyle)) {
      return false;
    }
    ArrowStyle s = (ArrowStyle) o;
    return Double.compare(x, s.x) == 0 && Double.compare(y, s.y) == 0;
  }

  public int hashCode() {
    return Double.hashCode(x) * 31 + Double.hashCode(y);
  }

  public String toString() {
    return "(" + x + "," + y + ")";
  }

  /**
   * As the style at an edge end: the end's offset along its side, the x of the value.
   */
  public double amount() {
    return x;
  }
}
