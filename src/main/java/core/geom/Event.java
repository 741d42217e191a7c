package core.geom;

/**
 * A sweep event at x; kind 0 or 1 tells what happens there.
 */
public class Event {
  public final double x;
  public final int kind;

  public Event(double x, int kind) {
    this.x = x;
    this.kind = kind;
  }
}
