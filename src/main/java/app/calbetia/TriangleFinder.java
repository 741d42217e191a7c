/*
 * Lists the triangles of the graph as it is shown now: for each node a, it checks every neighbour
 * c of a neighbour b against the neighbour set of a.
 */
package app.calbetia;

import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;
import java.util.List;
import java.util.Set;

/**
 * Finds every set of three pairwise linked nodes, each once, ordered by node index.
 */
class TriangleFinder extends SubstructureFinder {
  void collect(Graph2 graph, List out) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
      Node2 a = nc.node();
      Set na = neighbourSet(a);
      for (NodeCursor bc = a.neighbours(); bc.ok(); bc.advance()) {
        Node2 b = bc.node();
        // Because b must lie above a and c above b, a triangle is only reported in rising index
        // order.
        if (b.index() <= a.index()) {
          continue;
        }
        for (NodeCursor cc = b.neighbours(); cc.ok(); cc.advance()) {
          Node2 c = cc.node();
          if (c.index() > b.index() && na.contains(c)) {
            out.add(new Clique(Clique.TRIANGLE, new NodeList(new Node2[] {a, b, c})));
          }
        }
      }
    }
  }
}
