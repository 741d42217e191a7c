package app.calbetia;

import app.graph.DataMap;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.util.GraphHider;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Base of the substructure searches: the graph and hider of the running search, and the node type
 * keys to search one by one.
 */
abstract class Algorithm {
  Graph2 graph;
  GraphHider hider;

  void initialize(Graph2 graph, GraphHider hider) {
    this.graph = graph;
    this.hider = hider;
  }

  /**
   * The node types present, in the order first met, taken from the map under
   * {@link Substructures#NODE_TYPE_KEY}; with no such map the one key is null.
   */
  List candidates(Graph2 graph) {
    DataMap types = graph.getDataMap(Substructures.NODE_TYPE_KEY);
    List keys = new ArrayList();
    if (types == null) {
      keys.add(null);
      return keys;
    }
    LinkedHashSet set = new LinkedHashSet();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
      set.add(types.get(nc.node()));
    }
    keys.addAll(set);
    return keys;
  }

  /**
   * Orders nodes by degree, highest first.
   */
  static class ByDegree implements Comparator {
    final Algorithm owner;

    ByDegree(Algorithm owner) {
      this.owner = owner;
    }

    public int compare(Object a, Object b) {
      return Integer.compare(((Node2) b).degree(), ((Node2) a).degree());
    }
  }
}
