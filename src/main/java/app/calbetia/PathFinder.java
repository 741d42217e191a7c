package app.calbetia;

import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the chains of nodes whose inner nodes have exactly two neighbours, with their two end
 * nodes; a chain is reported once, when it has at least size nodes.
 */
class PathFinder extends SubstructureFinder {
  void collect(Graph2 graph, List out) {
    Set walked = new HashSet();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
      Node2 start = nc.node();
      if (neighbourCount(start) == 2) {
        continue;
      }
      for (NodeCursor first = start.neighbours(); first.ok(); first.advance()) {
        Node2 prev = start;
        Node2 cur = first.node();
        List path = new ArrayList();
        path.add(start);
        if (neighbourCount(cur) == 2 && !walked.add(cur)) {
          continue;
        }
        while (true) {
          path.add(cur);
          if (neighbourCount(cur) != 2 || cur == start) {
            break;
          }
          walked.add(cur);
          Node2 next = null;
          for (NodeCursor c = cur.neighbours(); c.ok(); c.advance()) {
            if (c.node() != prev) {
              next = c.node();
            }
          }
          prev = cur;
          cur = next;
        }
        boolean once = path.size() > 2 || start.index() < cur.index();
        if (once && path.size() >= size) {
          out.add(new Clique(Clique.PATH, listOf(path)));
        }
      }
    }
  }
}
