package routing.sweep;

import core.geom.Bounds;
import core.geom.RuleProvider;
import java.util.ArrayList;
import java.util.List;

/**
 * An area that collects what the sweep pairs with it.
 */
class ConflictTracker implements RuleProvider {
  private final Bounds bounds;
  private final List attached = new ArrayList();

  ConflictTracker(Bounds bounds) {
    this.bounds = bounds;
  }

  public Bounds getBounds() {
    return bounds;
  }

  void attach(RuleProvider p) {
    attached.add(p);
  }

  List getAttached() {
    return attached;
  }
}
