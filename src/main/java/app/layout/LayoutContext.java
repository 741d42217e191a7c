package app.layout;

import app.geom.Path;

/**
 * What routing one edge's labels works with: the options, the edge's path, and the label's box
 * (upper-left corner and size).
 */
public class LayoutContext {
  private final LayoutOptions options;
  private final Path path;
  private final double x;
  private final double y;
  private final double width;
  private final double height;

  public LayoutContext(LayoutOptions options, Path path, double x, double y, double width, double height) {
    this.options = options;
    this.path = path;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public LayoutOptions getOptions() {
    return options;
  }

  public Path getPath() {
    return path;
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
