package app.nodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives animations: each tick hands every running animation its progress at the given time
 * since its start and releases those that are done.
 */
public class AnimationTimer {
  private final List animations = new ArrayList();
  private final List starts = new ArrayList();

  void add(Animation a) {
    animations.add(a);
    starts.add(null);
  }

  void remove(Animation a) {
    int i = animations.indexOf(a);
    if (i >= 0) {
      animations.remove(i);
      starts.remove(i);
    }
  }

  /**
   * Advances every animation to the given clock time (milliseconds).
   */
  public void tick(long now) {
    Object[] list = animations.toArray();
    for (int i = 0; i < list.length; i++) {
      Animation a = (Animation) list[i];
      int at = animations.indexOf(a);
      Long start = (Long) starts.get(at);
      if (start == null) {
        starts.set(at, Long.valueOf(now));
        start = Long.valueOf(now);
      }
      double progress = a.getDuration() <= 0 ? 1.0 : Math.min(1.0, (now - start.longValue()) / (double) a.getDuration());
      a.interpolate(progress);
      if (progress >= 1.0) {
        a.release();
      }
    }
  }
}
