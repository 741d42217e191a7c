/*
 * TopologicalOrder is checked on a three-node DAG, and again after one extra edge closes a cycle.
 */
package app.calbetia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Graph2;
import app.graph.Node2;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class TopologicalOrderTest {
  @Test
  void sortsRanksAndRejectsCycles() {
    Graph2 g = new Graph2();
    // c is created first, so the sorted result a, b, c cannot simply be creation order.
    Node2 c = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(a, c);

    int[] ids = new int[3];
    assertTrue(TopologicalOrder.isAcyclic(g, ids));
    assertEquals(Arrays.asList(a, b, c), new ArrayList(TopologicalOrder.topologicalSort(g)));

    int[] ranks = new int[3];
    TopologicalOrder.rankNodes(g, ranks);
    assertTrue(ranks[a.index()] < ranks[b.index()] && ranks[b.index()] < ranks[c.index()]);

    g.createEdge(c, a);
    // Adding c to a closes a cycle: isAcyclic fails, every id is set to -1, and sorting throws
    // IllegalArgumentException.
    assertFalse(TopologicalOrder.isAcyclic(g, ids));
    assertArrayEquals(new int[] {-1, -1, -1}, ids);
    assertThrows(IllegalArgumentException.class, () -> TopologicalOrder.topologicalSort(g));
  }
}
