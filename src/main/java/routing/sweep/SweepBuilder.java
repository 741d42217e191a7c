package routing.sweep;

/**
 * Settings of a free-space sweep: edge width, margin around obstacles, grid step and rounding,
 * whether edge lines are always clipped in and whether wrapped nodes give all four sides.
 */
class SweepBuilder {
  private final double width;
  private final double margin;
  private final double gridStep;
  private final boolean rounding;
  private final boolean clipping;
  private final boolean skipping;

  SweepBuilder(double width, double margin, double gridStep, boolean rounding, boolean clipping,
               boolean skipping) {
    this.width = width;
    this.margin = margin;
    this.gridStep = gridStep;
    this.rounding = rounding;
    this.clipping = clipping;
    this.skipping = skipping;
  }

  double getWidth() {
    return width;
  }

  double getMargin() {
    return margin;
  }

  double getGridStep() {
    return gridStep;
  }

  boolean isRounding() {
    return rounding;
  }

  static boolean isClipping(SweepBuilder b) {
    return b.clipping;
  }

  static boolean isSkipping(SweepBuilder b) {
    return b.skipping;
  }
}
