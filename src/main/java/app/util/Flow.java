package app.util;

import app.graph.ChainMap;
import app.graph.EdgeMap;

/**
 * The maps of a network problem: capacities (or lengths, or costs) per edge, values per node.
 */
public final class Flow {
  private Flow() {
  }

  public static EdgeMap newCapacityMap() {
    return Maps.createEdgeMap();
  }

  public static ChainMap newChainMap() {
    return Maps.createNodeMap();
  }
}
