package app.graph.core;

import app.graph.DataMap;
import app.graph.Edge2;

/**
 * Settings of a reduction: the listener told of traced paths, and the multiplicity of each edge
 * (how many edges it stands for; 1 when none is given).
 */
public class Attributes {
  private final PathListener pathListener;
  private final DataMap multiplicities;

  public Attributes(PathListener pathListener, DataMap multiplicities) {
    this.pathListener = pathListener;
    this.multiplicities = multiplicities;
  }

  public PathListener getPathListener() {
    return pathListener;
  }

  public int getMultiplicity(Edge2 e) {
    if (multiplicities == null || multiplicities.get(e) == null) {
      return 1;
    }
    return multiplicities.getInt(e);
  }
}
