/*
 * Partitioner lists a hierarchy's leaf nodes group by group. Connector adds edges between sibling
 * items so that each group becomes connected or biconnected. Each test builds a root r with groups
 * and leaves under it, and puts edges only among the leaves.
 */
package app.graph.reduce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Edge2;
import app.graph.EdgeUpdate;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeList;
import app.graph.order.Hierarchy;
import app.graph.order.TreeItem;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.jupiter.api.Test;

class PartitionerTest {
  @Test
  void leavesComeGroupByGroupAndTheGraphIsLeftOpen() {
    Graph2 g = new Graph2();
    Node2 r = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 a1 = g.createNode();
    Node2 a2 = g.createNode();
    Node2 b1 = g.createNode();
    Hierarchy h = new Hierarchy(r);
    TreeItem ia = h.add(a, h.root());
    TreeItem ib = h.add(b, h.root());
    h.add(a1, ia);
    h.add(a2, ia);
    h.add(b1, ib);
    Edge2 e1 = g.createEdge(a1, a2);
    Edge2 e2 = g.createEdge(a2, b1);
    // e3 closes the cycle a1, a2, b1, a1, which crosses both groups.
    Edge2 e3 = g.createEdge(b1, a1);

    NodeList result = new NodeList();
    new Partitioner(g, h).traverse(result);

    // Root: a before b (a -> b stands for a2 -> b1); inside a: a1 before a2.
    assertEquals(Arrays.asList(a1, a2, b1), Arrays.asList(result.toArray()));
    // After the traversal only the three leaves and the three original edges remain; r, a and b
    // are gone from the graph.
    assertEquals(new HashSet(Arrays.asList(e1, e2, e3)), new HashSet(Arrays.asList(g.getEdgeArray())));
    assertEquals(new HashSet(Arrays.asList(a1, a2, b1)), new HashSet(Arrays.asList(g.getNodeArray())));
  }

  @Test
  void connectorJoinsTheChildrenOfEachGroup() {
    Graph2 g = new Graph2();
    Node2 r = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 a1 = g.createNode();
    Node2 a2 = g.createNode();
    Node2 a3 = g.createNode();
    Node2 b1 = g.createNode();
    Hierarchy h = new Hierarchy(r);
    TreeItem ia = h.add(a, h.root());
    TreeItem ib = h.add(b, h.root());
    h.add(a1, ia);
    h.add(a2, ia);
    h.add(a3, ia);
    h.add(b1, ib);
    g.createEdge(a1, a2);

    // a1 and a2 are already joined, so a3 is a separate piece inside a, and a and b are separate
    // pieces under r.
    EdgeUpdate added = new Connector(g, Connector.CONNECTED).connect(h);

    // One edge joins a and b under the root, one joins a3 to a1-a2 inside a.
    assertEquals(2, added.size());
    for (Object o : added) {
      Edge2 e = (Edge2) o;
      assertEquals(h.itemOf(e.source()).parent(), h.itemOf(e.target()).parent());
    }
    // This collects the ends of the added edges whose parent is a; a3 must be among them.
    HashSet inA = new HashSet();
    for (Object o : added) {
      Edge2 e = (Edge2) o;
      if (h.itemOf(e.source()).parent() == ia) {
        inA.add(e.source());
        inA.add(e.target());
      }
    }
    assertTrue(inA.contains(a3));
  }

  @Test
  void biconnectingAChainClosesItIntoACycle() {
    Graph2 g = new Graph2();
    Node2 r = g.createNode();
    Node2 x = g.createNode();
    Node2 y = g.createNode();
    Node2 z = g.createNode();
    Hierarchy h = new Hierarchy(r);
    h.add(x, h.root());
    h.add(y, h.root());
    h.add(z, h.root());
    g.createEdge(x, y);
    g.createEdge(y, z);

    // x-y-z is connected but not biconnected, and a single x-z edge turns it into a cycle.
    EdgeUpdate added = new Connector(g, Connector.BICONNECTED).connect(h);

    assertEquals(1, added.size());
    Edge2 e = (Edge2) added.first();
    assertEquals(new HashSet(Arrays.asList(x, z)), new HashSet(Arrays.asList(e.source(), e.target())));
    // The added edge is also placed in the graph.
    assertTrue(g.containsEdge(e));
  }
}
