package app.geom;

/**
 * The box whose sides the points of a route are told apart by.
 */
public class Rules {
  private final double x;
  private final double y;
  private final double width;
  private final double height;

  public Rules(double x, double y, double width, double height) {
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
}
