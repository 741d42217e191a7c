package a.layout;

/**
 * A label's place in a rotated slider model: the segment of the edge, the ratio along it, and
 * whether the side is inverted.
 */
public class RotatedSliderParameter {
  private final int segment;
  private final double ratio;
  private final boolean invertingSign;

  public RotatedSliderParameter(int segment, double ratio, boolean invertingSign) {
    this.segment = segment;
    this.ratio = ratio;
    this.invertingSign = invertingSign;
  }

  public int getSegment() {
    return segment;
  }

  public double getRatio() {
    return ratio;
  }

  public boolean isInvertingSign() {
    return invertingSign;
  }
}
