package app.geom;

/**
 * The size of a box on a route: width and height.
 */
public class RouteNode {
  private final double width;
  private final double height;

  public RouteNode(double width, double height) {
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
