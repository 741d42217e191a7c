package app.util;

import app.graph.ChainMap;
import app.graph.EdgeMap;
import app.graph.HashDataMap;

/**
 * Node and edge maps that belong to no graph: hash maps, and maps over arrays indexed by node or
 * edge index.
 */
public final class Maps {
  private Maps() {
  }

  public static ChainMap createNodeMap() {
    return new HashDataMap();
  }

  public static EdgeMap createEdgeMap() {
    return new HashDataMap();
  }

  public static EdgeMap booleanEdgeMap(boolean[] values) {
    return new ArrayDataMap(values);
  }

  public static ChainMap intNodeMap(int[] values) {
    return new ArrayDataMap(values);
  }

  public static EdgeMap intEdgeMap(int[] values) {
    return new ArrayDataMap(values);
  }
}
