package app.layout.sweep;

/**
 * The sweep with its axis (the mode: 1 along x, 2 along y) and the share of each overlap the later
 * node moves (the ratio).
 */
public class SweepConfig extends SweepStep {
  private byte mode = 1;
  private double ratio = 1.0;

  public void setMode(byte mode) {
    this.mode = mode;
  }

  public void setRatio(double ratio) {
    this.ratio = ratio;
  }

  byte axis() {
    return mode;
  }

  double share() {
    return ratio;
  }
}
