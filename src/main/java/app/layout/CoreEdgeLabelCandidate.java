package app.layout;

import core.geom.Bounds;

/**
 * A place an edge label may take.
 */
public class CoreEdgeLabelCandidate extends CoreLabelCandidate {
  public CoreEdgeLabelCandidate(Bounds box, CoreEdgeLabelLayout owner) {
    super(box, owner);
  }

  public CoreEdgeLabelLayout getItem() {
    return (CoreEdgeLabelLayout) getOwner();
  }
}
