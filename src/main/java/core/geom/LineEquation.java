/*
 * Holds fixed coefficients of a·x + b·y + c = 0; for example, a = 1, b = -1, c = 0 gives the line
 * y = x.
 */
package core.geom;

/**
 * The line a·x + b·y + c = 0.
 */
public class LineEquation {
  private final double a;
  private final double b;
  private final double c;

  public LineEquation(double a, double b, double c) {
    this.a = a;
    this.b = b;
    this.c = c;
  }

  public double getA() {
    return a;
  }

  public double getB() {
    return b;
  }

  public double getC() {
    return c;
  }
}
