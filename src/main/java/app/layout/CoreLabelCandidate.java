package app.layout;

import core.geom.Bounds;

/**
 * A place a label may take: its box and the label layout it is for.
 */
public class CoreLabelCandidate implements core.geom.RuleProvider {
  private final Bounds box;
  private final Object owner;

  public CoreLabelCandidate(Bounds box, Object owner) {
    this.box = box;
    this.owner = owner;
  }

  public Bounds getBox() {
    return box;
  }

  public Object getOwner() {
    return owner;
  }

  /**
   * The candidate's box as an extent.
   */
  public Bounds getBounds() {
    return getBox();
  }
}
