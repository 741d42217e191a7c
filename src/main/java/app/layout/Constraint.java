package app.layout;

/**
 * A scheduling constraint on a task: which of its ends it binds, its kind, and whether it is
 * locked (then it is kept as it is: fixed).
 */
public class Constraint {
  /**
   * Binds the start of the task.
   */
  public static final int START = 1;
  /**
   * Binds the finish of the task.
   */
  public static final int FINISH = 2;
  /**
   * As late as may be.
   */
  public static final int LATE = 4;
  /**
   * As early as may be.
   */
  public static final int EARLY = 8;

  private final int kind;
  private final boolean locked;

  public Constraint(int kind, boolean locked) {
    this.kind = kind;
    this.locked = locked;
  }

  public int kind() {
    return kind;
  }

  public boolean bindsStart() {
    return (kind & START) != 0;
  }

  public boolean bindsFinish() {
    return (kind & FINISH) != 0;
  }

  public boolean isLocked() {
    return locked;
  }

  public boolean isFixed() {
    return locked;
  }
}
