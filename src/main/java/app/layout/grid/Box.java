/*
 * An immutable box given by its upper-left corner and size; a cell's box with margins comes as its
 * subclass Rect, the area inside them as a plain Box.
 */
package app.layout.grid;

/**
 * A box: upper-left corner and size.
 */
public class Box {
  private final double x;
  private final double y;
  private final double width;
  private final double height;

  public Box(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public double x() {
    return x;
  }

  public double y() {
    return y;
  }

  public double width() {
    return width;
  }

  public double height() {
    return height;
  }
}
