package app.calbetia;

/**
 * Splits a graph into closely knit parts by taking out, one at a time, the edge that closes the
 * fewest triangles for the degrees of its ends (its score, see {@link #score}), until the graph
 * falls into the asked number of connected parts. The taken edges are put back at the end.
 * <p>
 * Without a limit every edge is scored anew after each removal. With a limit only the edges
 * within that many steps of the removed edge's ends are scored anew; a limit of 1 covers every
 * edge whose score can change.
 */
public class Solver {
  /**
   * Finds the nodes near a removed edge and marks their edges for new scores.
   */
  static class Marker {
    private final int limit;

    Marker(int limit) {
      this.limit = limit;
    }

    int limit() {
      return limit;
    }

    /**
     * Marks the edges of every listed node that lies less than the limit away from the removed
     * edge (levels hold distance + 1, 0 for nodes not reached).
     */
    void mark(app.graph.Graph2 graph, app.graph.NodeList nodes, app.graph.ChainMap levels,
              app.graph.EdgeMap marks) {
      if (levels == null) {
        return;
      }
      for (app.graph.NodeCursor nc = nodes.nodes(); nc.ok(); nc.advance()) {
        app.graph.Node2 n = nc.node();
        if (!graph.containsNode(n)) {
          continue;
        }
        int level = levels.getInt(n);
        if (level >= 1 && level <= limit) {
          for (app.graph.EdgeCursor ec = n.edges(); ec.ok(); ec.advance()) {
            marks.setBool(ec.edge(), true);
          }
        }
      }
    }
  }

  private final Marker marker;

  /**
   * A solver that scores every edge anew after each removal.
   */
  public Solver() {
    this.marker = null;
  }

  /**
   * A solver that scores anew only the edges within limit steps of a removed edge.
   */
  public Solver(int limit) {
    if (limit < 1) {
      throw new IllegalArgumentException("limit < 1");
    }
    this.marker = new Marker(limit);
  }

  static Marker markerOf(Solver s) {
    return s.marker;
  }

  /**
   * (triangles through the edge + 1) / (smaller degree of its ends - 1); an edge to a node with
   * no other edge scores infinity. The lower the score, the more the edge runs between parts.
   */
  static double score(app.graph.Edge2 e) {
    app.graph.Node2 s = e.source();
    app.graph.Node2 t = e.target();
    int free = Math.min(s.degree(), t.degree()) - 1;
    if (free <= 0) {
      return Double.POSITIVE_INFINITY;
    }
    java.util.HashSet around = new java.util.HashSet();
    for (app.graph.EdgeCursor ec = s.edges(); ec.ok(); ec.advance()) {
      if (ec.edge() != e) {
        around.add(ec.edge().opposite(s));
      }
    }
    java.util.HashSet common = new java.util.HashSet();
    for (app.graph.EdgeCursor ec = t.edges(); ec.ok(); ec.advance()) {
      app.graph.Node2 m = ec.edge().opposite(t);
      if (ec.edge() != e && m != s && around.contains(m)) {
        common.add(m);
      }
    }
    return (common.size() + 1) / (double) free;
  }

  /**
   * Drops the score of each marked edge of the cursor.
   */
  static void markEdges(app.graph.EdgeCursor edges, app.graph.EdgeMap graphData,
                        app.graph.EdgeMap marks) {
    for (; edges.ok(); edges.advance()) {
      if (marks.getBool(edges.edge())) {
        graphData.set(edges.edge(), null);
      }
    }
  }

  /**
   * Takes the mark off each edge of the cursor, whose score is about to be made anew; an edge
   * that is no longer shown keeps no score.
   */
  static void markCollected(app.graph.EdgeCursor edges, app.graph.EdgeMap graphData,
                            app.graph.EdgeMap marks) {
    for (; edges.ok(); edges.advance()) {
      app.graph.Edge2 e = edges.edge();
      marks.setBool(e, false);
      if (e.getGraph() == null) {
        graphData.set(e, null);
      }
    }
  }

  /**
   * Walks out from both ends of the edge up to limit steps: nodes gets the nodes reached, levels
   * their distance + 1, and edges every edge of a node less than limit away, once each.
   */
  static void collectAround(app.graph.Edge2 e, int limit, app.graph.NodeList nodes,
                            app.graph.EdgeUpdate edges, app.graph.ChainMap levels) {
    java.util.HashSet seenEdges = new java.util.HashSet();
    nodes.add(e.source());
    levels.setInt(e.source(), 1);
    if (e.target() != e.source()) {
      nodes.add(e.target());
      levels.setInt(e.target(), 1);
    }
    for (int i = 0; i < nodes.size(); i++) {
      app.graph.Node2 n = (app.graph.Node2) nodes.get(i);
      int level = levels.getInt(n);
      if (level > limit) {
        continue;
      }
      for (app.graph.EdgeCursor ec = n.edges(); ec.ok(); ec.advance()) {
        app.graph.Edge2 d = ec.edge();
        if (seenEdges.add(d)) {
          edges.add(d);
        }
        app.graph.Node2 m = d.opposite(n);
        if (levels.getInt(m) == 0) {
          levels.setInt(m, level + 1);
          nodes.add(m);
        }
      }
    }
  }

  /**
   * The parts of the graph after taking out edges until there are at least parts of them (or no
   * edge is left). The graph is as before afterwards.
   */
  public app.graph.NodeList[] split(app.graph.Graph2 graph, int parts) {
    StateBase state = marker == null ? new StateBase(this, graph) : new SolverState(this, graph);
    app.graph.NodeList all = new app.graph.NodeList(graph.nodes());
    app.graph.ChainMap partOf = graph.createNodeMap();
    app.graph.EdgeUpdate removed = new app.graph.EdgeUpdate();
    try {
      app.graph.NodeList[] result = state.splitNodes(all, partOf);
      while (result.length < parts) {
        app.graph.Edge2 e = state.computeResult();
        if (e == null) {
          break;
        }
        graph.hideEdge(e);
        removed.add(e);
        result = state.splitNodes(all, partOf);
      }
      return result;
    } finally {
      for (app.graph.EdgeCursor ec = removed.edges(); ec.ok(); ec.advance()) {
        graph.unhideEdge(ec.edge());
      }
      graph.disposeNodeMap(partOf);
      state.reset();
    }
  }
}
