package app.calbetia;

import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.util.GraphHider;
import app.util.NodeTypeFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Base of the triangle, path, star and tree searches. The graph is seen undirected; nodes marked
 * under {@link Substructures#IGNORE_NODE_KEY} are left out, and when a node type map is
 * registered each substructure holds nodes of one type only.
 */
abstract class SubstructureFinder extends Algorithm {
  int size;

  void setSize(int size) {
    this.size = size;
  }

  List find(Graph2 graph) {
    List result = new ArrayList();
    GraphHider session = new GraphHider(graph);
    initialize(graph, session);
    Pruner.prune(graph, session, false);
    List keys = candidates(graph);
    NodeTypeFilter filter = keys.size() > 1
        ? new NodeTypeFilter(graph, graph.getDataMap(Substructures.NODE_TYPE_KEY)) : null;
    for (Iterator it = keys.iterator(); it.hasNext(); ) {
      Object key = it.next();
      if (filter != null) {
        filter.showOnly(key);
      }
      collect(graph, result);
    }
    if (filter != null) {
      filter.restore();
    }
    session.unhideAll();
    return result;
  }

  /**
   * Adds the substructures of the graph as it is now shown to out.
   */
  abstract void collect(Graph2 graph, List out);

  static Set neighbourSet(Node2 n) {
    Set s = new HashSet();
    for (NodeCursor nc = n.neighbours(); nc.ok(); nc.advance()) {
      s.add(nc.node());
    }
    return s;
  }

  static int neighbourCount(Node2 n) {
    return n.neighbours().size();
  }

  static NodeList listOf(List nodes) {
    return new NodeList(nodes);
  }
}
