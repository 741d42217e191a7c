package app.algo;

import app.calbetia.TopologicalOrder;
import app.graph.ChainMap;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;

/**
 * Gives the nodes of an acyclic constraint graph integer potentials with p(t) >= p(s) + length for
 * every edge s -> t, keeping the cost-weighted stretch sum(cost * (p(t) - p(s))) low: each node
 * first takes the least potential its in-edges allow (longest paths from the sources), then, last
 * node first, a node whose out-edges cost more than its in-edges moves up to the most its out-edges
 * allow.
 */
public final class PotentialSolver {
  private PotentialSolver() {
  }

  public static void solve(Graph2 g, ChainMap potentials, EdgeMap costs, EdgeMap lengths) {
    NodeList order = TopologicalOrder.topologicalSort(g);
    for (NodeCursor c = order.cursor(); c.ok(); c.advance()) {
      Node2 n = c.node();
      int p = 0;
      for (EdgeCursor in = n.inEdges(); in.ok(); in.advance()) {
        Edge2 e = in.edge();
        p = Math.max(p, potentials.getInt(e.source()) + lengths.getInt(e));
      }
      potentials.setInt(n, p);
    }
    NodeCursor c = order.cursor();
    for (c.toLast(); c.ok(); c.prev()) {
      Node2 n = c.node();
      if (n.outDegree() == 0) {
        continue;
      }
      int pull = 0;
      int most = Integer.MAX_VALUE;
      for (EdgeCursor out = n.outEdges(); out.ok(); out.advance()) {
        Edge2 e = out.edge();
        pull += costs.getInt(e);
        most = Math.min(most, potentials.getInt(e.target()) - lengths.getInt(e));
      }
      for (EdgeCursor in = n.inEdges(); in.ok(); in.advance()) {
        pull -= costs.getInt(in.edge());
      }
      if (pull > 0 && most > potentials.getInt(n)) {
        potentials.setInt(n, most);
      }
    }
  }
}
