package app.nodes;

/**
 * A label: something a label measurer lays out and hit tests by its geometry.
 */
public interface NodeLabel {
  Geometry getGeometry();

  /**
   * The box a label covers.
   */
  final class Geometry {
    public final double x;
    public final double y;
    public final double width;
    public final double height;

    public Geometry(double x, double y, double width, double height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }

    /**
     * With inclusive set, points on the border count as inside.
     */
    public boolean contains(double px, double py, boolean inclusive) {
      if (inclusive) {
        return px >= x && px <= x + width && py >= y && py <= y + height;
      }
      return px > x && px < x + width && py > y && py < y + height;
    }
  }
}
