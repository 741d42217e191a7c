package app.nodes;

/**
 * What snapping works in: the view whose scale turns screen distances into canvas distances.
 */
public class SnapContext {
  private final double scale;

  public SnapContext(double scale) {
    this.scale = scale;
  }

  public double getScale() {
    return scale;
  }
}
