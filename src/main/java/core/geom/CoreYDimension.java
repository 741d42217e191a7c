/*
 * An immutable pair of a width and a height in doubles, read through the fields or getters.
 */
package core.geom;

/**
 * A width and a height.
 */
public class CoreYDimension {
  public final double width;
  public final double height;

  public CoreYDimension(double width, double height) {
    this.width = width;
    this.height = height;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }
}
