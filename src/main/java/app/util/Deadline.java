package app.util;

/**
 * A point in time, on the System.currentTimeMillis clock, after which work is to stop.
 */
public class Deadline {
  private final long at;

  public Deadline(long at) {
    this.at = at;
  }

  /**
   * The deadline the given number of milliseconds from now.
   */
  public static Deadline in(long millis) {
    return new Deadline(System.currentTimeMillis() + millis);
  }

  public long getTime() {
    return at;
  }

  public boolean isPassed() {
    return System.currentTimeMillis() >= at;
  }
}
