package app.layout;

import core.geom.Bounds;

/**
 * A place a node label may take.
 */
public class CoreNodeLabelCandidate extends CoreLabelCandidate {
  public CoreNodeLabelCandidate(Bounds box, CoreNodeLabelLayout owner) {
    super(box, owner);
  }
}
