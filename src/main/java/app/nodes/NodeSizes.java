package app.nodes;

/**
 * Gives the minimum size a node may take.
 */
public interface NodeSizes {
  MinimumSize getMinimumSize();

  /**
   * A minimum width and height.
   */
  final class MinimumSize {
    private final double minWidth;
    private final double minHeight;

    public MinimumSize(double minWidth, double minHeight) {
      this.minWidth = minWidth;
      this.minHeight = minHeight;
    }

    public double getMinWidth() {
      return minWidth;
    }

    public double getMinHeight() {
      return minHeight;
    }
  }
}
