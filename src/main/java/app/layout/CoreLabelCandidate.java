package app.layout;

import app.geom.Placement;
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

  private Placement placement;

  public CoreLabelCandidate(Placement placement, Object owner) {
    this(placement.getBounds(), owner);
    this.placement = placement;
  }

  /**
   * The candidate's place; a candidate made from a box stands upright in it.
   */
  public Placement getPlacement() {
    return placement != null ? placement : new Placement(box.x, box.getMaxY(), box.width, box.height, 0, -1);
  }
}
