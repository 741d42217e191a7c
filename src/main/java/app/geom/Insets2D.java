/*
 * Holds four public double distances that are compared by exact value, with a hash and a text form
 * built from all four.
 */
package app.geom;

/**
 * Insets with double precision: the distances from the left, top, right and bottom sides.
 */
public class Insets2D {
  /**
   * The fields are mutable, so changing one changes the hash of an inset already stored in a hash
   * set.
   */
  public double left;
  public double top;
  public double right;
  public double bottom;

  public Insets2D(double left, double top, double right, double bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  public boolean equals(Object o) {
    if (!(o instanceof Insets2D)) {
      return false;
    }
    Insets2D i = (Insets2D) o;
    return i.left == left && i.top == top && i.right == right && i.bottom == bottom;
  }

  public int hashCode() {
    // Weights the fields by powers of 31 in field order, like a polynomial hash.
    return Double.hashCode(left) * 31 * 31 * 31 + Double.hashCode(top) * 31 * 31 + Double.hashCode(right) * 31 + Double.hashCode(bottom);
  }

  public String toString() {
    return "[left=" + left + ",top=" + top + ",right=" + right + ",bottom=" + bottom + "]";
  }
}
