package a.layout;

/**
 * An edge label model that slides labels along the edge, turned by an angle: the mode (0 on the
 * edge's centre line, 1 on either side, 2 on one side), the distance from the edge, and whether
 * labels turn with the edge and flip to stay readable.
 */
public class RotatedSliderEdgeLabelModel {
  private final byte mode;
  private double angle;
  private double distance;
  private boolean distanceRelativeToEdge = true;
  private boolean autoRotationEnabled = true;
  private boolean autoFlippingEnabled;

  public RotatedSliderEdgeLabelModel(byte mode) {
    this.mode = mode;
  }

  public byte getMode() {
    return mode;
  }

  public double getAngle() {
    return angle;
  }

  public void setAngle(double angle) {
    this.angle = angle;
  }

  public double getDistance() {
    return distance;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }

  public boolean isDistanceRelativeToEdge() {
    return distanceRelativeToEdge;
  }

  public void setDistanceRelativeToEdge(boolean relative) {
    this.distanceRelativeToEdge = relative;
  }

  public boolean isAutoRotationEnabled() {
    return autoRotationEnabled;
  }

  public void setAutoRotationEnabled(boolean enabled) {
    this.autoRotationEnabled = enabled;
  }

  public boolean isAutoFlippingEnabled() {
    return autoFlippingEnabled;
  }

  public void setAutoFlippingEnabled(boolean enabled) {
    this.autoFlippingEnabled = enabled;
  }
}
