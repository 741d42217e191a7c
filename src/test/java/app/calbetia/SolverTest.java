/*
 * Builds one fixed eight-node graph and checks that the solver splits it into the expected parts
 * without dropping any edges. It also checks that Solver(1) gives the same parts as the default
 * solver for every part count from 2 to 5.
 */
package app.calbetia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.jupiter.api.Test;

class SolverTest {
  /**
   * Two triangles joined by a bridge, and a tail of two nodes on the second one.
   */
  static Graph2 build(Node2[] n) {
    Graph2 g = new Graph2();
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
    }
    // Edges 0-1-2 and 3-4-5 close two triangles, 2-3 is the only edge between them, and 5-6-7
    // hangs a two-node tail off the second triangle.
    int[][] edges = {{0, 1}, {1, 2}, {2, 0}, {3, 4}, {4, 5}, {5, 3}, {2, 3}, {5, 6}, {6, 7}};
    for (int[] e : edges) {
      g.createEdge(n[e[0]], n[e[1]]);
    }
    return g;
  }

  /**
   * Each part becomes a set of node indices, so the comparison ignores order within a part but
   * still depends on the order of the parts.
   */
  static List indices(NodeList[] parts) {
    List out = new ArrayList();
    for (NodeList part : parts) {
      HashSet set = new HashSet();
      for (Object o : part) {
        set.add(((Node2) o).index());
      }
      out.add(set);
    }
    return out;
  }

  @Test
  void theBridgeGoesFirstAndScoringOnlyNearTheCutGivesTheSameParts() {
    Node2[] n = new Node2[8];
    Graph2 g = build(n);
    NodeList[] parts = new Solver().split(g, 2);
    assertEquals(Arrays.asList(new HashSet(Arrays.asList(0, 1, 2)),
        new HashSet(Arrays.asList(3, 4, 5, 6, 7))), indices(parts));
    // The count is still 9, so splitting leaves every edge of the graph in place.
    assertEquals(9, g.edgeCount());

    // Each pass builds a fresh graph, and both solvers must return exactly k parts, matching part
    // for part.
    for (int k = 2; k <= 5; k++) {
      List full = indices(new Solver().split(build(new Node2[8]), k));
      List local = indices(new Solver(1).split(build(new Node2[8]), k));
      assertEquals(k, full.size());
      assertEquals(full, local);
    }
  }
}
