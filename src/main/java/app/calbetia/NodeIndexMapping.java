package app.calbetia;

import app.graph.Node2;
import app.util.DataMapAdapter;

/**
 * Provides the degree of each node as its int value.
 */
class NodeIndexMapping extends DataMapAdapter {
  NodeIndexMapping() {
    super();
  }

  public int getInt(final Object key) {
    // The value is the node's degree. The key must be a Node2, or the cast fails.
    return ((Node2)key).degree();
  }
}
