package app.calbetia;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;

/**
 * Selects edges whose removal leaves a graph without directed cycles.
 */
public final class EdgeSelector {
  private EdgeSelector() {
  }

  /**
   * The edges a depth-first search (from the nodes in graph order, along edge direction) finds
   * leading back to a node still on its path; self-loops included.
   */
  public static EdgeUpdate select(Graph2 graph) {
    EdgeUpdate back = new EdgeUpdate();
    byte[] state = new byte[graph.nodeCount()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
      if (state[nc.node().index()] == 0) {
        visit(nc.node(), state, back);
      }
    }
    return back;
  }

  private static void visit(Node2 n, byte[] state, EdgeUpdate back) {
    state[n.index()] = 1;
    for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.advance()) {
      Edge2 e = ec.edge();
      int t = e.target().index();
      if (state[t] == 1) {
        back.add(e);
      } else if (state[t] == 0) {
        visit(e.target(), state, back);
      }
    }
    state[n.index()] = 2;
  }
}
