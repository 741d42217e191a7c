package app.calbetia;

/**
 * The state of one {@link Solver} run that scores every edge anew after each removal. An edge's
 * score is kept in graphData; an edge without one is scored when the next result is computed.
 */
class StateBase {
  final app.graph.Graph2 graph;
  final app.graph.EdgeMap graphData;
  private final Solver outer;

  StateBase(Solver outer, app.graph.Graph2 g) {
    this.outer = outer;
    this.graph = g;
    this.graphData = g.createEdgeMap();
  }

  void reset() {
    graph.disposeEdgeMap(graphData);
  }

  /**
   * Scores the edge as it stands in the graph now.
   */
  void processEdge(app.graph.Edge2 e) {
    graphData.setDouble(e, Solver.score(e));
  }

  /**
   * The shown edge with the lowest score (the first in graph order among equals); edges without a
   * score are scored first. Null when the graph has no edges.
   */
  app.graph.Edge2 computeResult() {
    app.graph.Edge2 best = null;
    double bestScore = 0;
    for (app.graph.EdgeCursor ec = graph.edges(); ec.ok(); ec.advance()) {
      app.graph.Edge2 e = ec.edge();
      if (graphData.get(e) == null) {
        processEdge(e);
      }
      double s = graphData.getDouble(e);
      if (best == null || s < bestScore) {
        best = e;
        bestScore = s;
      }
    }
    return best;
  }

  /**
   * Splits the nodes into the connected parts of the shown graph, in the order of their first
   * node in the list; chMap gets each node's part index. Every part is handed to onNodeVisited.
   */
  app.graph.NodeList[] splitNodes(app.graph.NodeList nodeList, app.graph.ChainMap chMap) {
    java.util.ArrayList parts = new java.util.ArrayList();
    java.util.HashSet inList = new java.util.HashSet(nodeList);
    java.util.HashSet seen = new java.util.HashSet();
    for (app.graph.NodeCursor nc = nodeList.nodes(); nc.ok(); nc.advance()) {
      app.graph.Node2 start = nc.node();
      if (!seen.add(start)) {
        continue;
      }
      app.graph.NodeList part = new app.graph.NodeList();
      part.add(start);
      for (int i = 0; i < part.size(); i++) {
        app.graph.Node2 n = (app.graph.Node2) part.get(i);
        chMap.setInt(n, parts.size());
        for (app.graph.EdgeCursor ec = n.edges(); ec.ok(); ec.advance()) {
          app.graph.Node2 m = ec.edge().opposite(n);
          if (inList.contains(m) && seen.add(m)) {
            part.add(m);
          }
        }
      }
      parts.add(part);
      onNodeVisited(part);
    }
    return (app.graph.NodeList[]) parts.toArray(new app.graph.NodeList[parts.size()]);
  }

  /**
   * Drops the scores of the part's edges, so each is scored anew.
   */
  void onNodeVisited(app.graph.NodeList nodeList) {
    for (app.graph.NodeCursor nc = nodeList.nodes(); nc.ok(); nc.advance()) {
      for (app.graph.EdgeCursor ec = nc.node().edges(); ec.ok(); ec.advance()) {
        graphData.set(ec.edge(), null);
      }
    }
  }
}
