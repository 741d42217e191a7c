package app.nodes;

/**
 * A timed change: between start and release the timer hands it its progress from 0 to 1.
 */
public abstract class Animation {
  private final AnimationTimer timer;
  private final long duration;
  private boolean running;

  protected Animation(AnimationTimer timer, long duration) {
    this.timer = timer;
    this.duration = duration;
  }

  public long getDuration() {
    return duration;
  }

  public void start() {
    running = true;
    if (timer != null) {
      timer.add(this);
    }
  }

  public abstract void interpolate(double progress);

  public void release() {
    running = false;
    if (timer != null) {
      timer.remove(this);
    }
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * Told after each step of an animation.
   */
  public interface Listener {
    void changed();
  }
}
