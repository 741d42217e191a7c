/*
 * Immutable margins for four sides, compared by value; NONE has all four sides at zero.
 */
package app.layout;

/**
 * Free space kept around a node on each side.
 */
public class CoreNodeHalo {
  public static final CoreNodeHalo NONE = new CoreNodeHalo(0, 0, 0, 0);

  private final double top;
  private final double left;
  private final double bottom;
  private final double right;

  public CoreNodeHalo(double top, double left, double bottom, double right) {
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }

  public double getTop() {
    return top;
  }

  public double getLeft() {
    return left;
  }

  public double getBottom() {
    return bottom;
  }

  public double getRight() {
    return right;
  }

  public boolean equals(Object o) {
    if (!(o instanceof CoreNodeHalo)) {
      return false;
    }
    CoreNodeHalo h = (CoreNodeHalo) o;
    return h.top == top && h.left == left && h.bottom == bottom && h.right == right;
  }

  public int hashCode() {
    // Weights top by 31 cubed, left by 31 squared, bottom by 31 and right by 1, the same field
    // order that equals compares.
    return Double.hashCode(top) * 31 * 31 * 31 + Double.hashCode(left) * 31 * 31 + Double.hashCode(bottom) * 31 + Double.hashCode(right);
  }
}
