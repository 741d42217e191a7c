package app.layout;

import app.geom.Placement;
import core.geom.Bounds;

/**
 * A place a node label may take.
 */
public class CoreNodeLabelCandidate extends CoreLabelCandidate {
  public CoreNodeLabelCandidate(Bounds box, CoreNodeLabelLayout owner) {
    super(box, owner);
  }

  private Object parameter;
  private boolean flagged;

  /**
   * A candidate at the placement, which the label's model gives for the parameter; a flagged
   * candidate is never marked as covering a node.
   */
  public CoreNodeLabelCandidate(Placement placement, Object parameter, CoreNodeLabelLayout owner, boolean flagged) {
    super(placement, owner);
    this.parameter = parameter;
    this.flagged = flagged;
  }

  public Object getParameter() {
    return parameter;
  }

  public boolean isFlagged() {
    return flagged;
  }

  public CoreNodeLabelLayout getItem() {
    return (CoreNodeLabelLayout) getOwner();
  }
}
