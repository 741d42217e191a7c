package app.calbetia;

import app.graph.DataMap;
import app.graph.Graph2;
import app.graph.NodeCursor;
import app.util.GraphHider;

/**
 * Hides the nodes a search must ignore.
 */
final class Pruner {
  private Pruner() {
  }

  /**
   * Hides the nodes marked in the map under {@link Substructures#IGNORE_NODE_KEY}; when
   * isolated is true, also the nodes left without edges.
   */
  static void prune(Graph2 graph, GraphHider hider, boolean isolated) {
    DataMap ignore = graph.getDataMap(Substructures.IGNORE_NODE_KEY);
    if (ignore != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
        if (ignore.getBool(nc.node())) {
          hider.hide(nc.node());
        }
      }
    }
    if (isolated) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
        if (nc.node().degree() == 0) {
          hider.hide(nc.node());
        }
      }
    }
  }
}
