package app.layout;

/**
 * The box of a node: upper-left corner and size.
 */
public class NodeLayout2 implements NodeLayout {
  double x;
  double y;
  double width;
  double height;

  public NodeLayout2(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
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

  /**
   * Moves the box so that its upper-left corner is at (x, y).
   */
  public void setPosition(double x, double y) {
    this.x = x;
    this.y = y;
  }
}
