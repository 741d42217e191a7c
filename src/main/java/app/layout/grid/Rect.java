package app.layout.grid;

/**
 * The box a grid cell takes, margins included.
 */
public class Rect extends Box {
  public Rect(double x, double y, double width, double height) {
    super(x, y, width, height);
  }
}
