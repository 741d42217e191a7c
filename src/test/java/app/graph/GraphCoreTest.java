/*
 * Core Graph2 bookkeeping is covered here. Node indices stay dense across hiding and removal, and
 * edges return with unhidden nodes. A map can only be disposed by the graph that made it, and
 * CoreYList cursors outlive the element they stood on.
 */
package app.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class GraphCoreTest {
  @Test
  void removalKeepsIndicesDenseAndHiddenNodesComeBackWithTheirEdges() {
    Graph2 g = new Graph2();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Edge2 ab = g.createEdge(a, b);
    Edge2 bc = g.createEdge(b, c);
    Edge2 ca = g.createEdge(c, a);

    g.hideNode(b);
    // Hiding b closes the gap: c moves from index 2 to 1, and c to a is the only visible edge.
    assertEquals(1, c.index());
    assertEquals(Arrays.asList(ca), new ArrayList(new EdgeUpdate(g.edges())));
    // bc is removed while b is hidden, so unhiding b restores ab but not bc. b comes back at the
    // end, at index 2.
    g.removeEdge(bc);
    g.unhideNode(b);
    assertTrue(g.contains(ab));
    assertFalse(g.contains(bc));
    assertEquals(2, b.index());
    assertEquals(2, g.edgeCount());

    g.removeNode(a);
    // Removing a takes ab and ca with it, and a removed node can no longer end an edge.
    assertEquals(0, g.edgeCount());
    assertThrows(IllegalArgumentException.class, () -> g.createEdge(a, b));
  }

  @Test
  void unhidingBringsBackASelfLoopWithTheOtherEdgesAndAnEdgeWhoseEndsWereBothHidden() {
    Graph2 g = new Graph2();
    Node2 x = g.createNode();
    Node2 y = g.createNode();
    Node2 z = g.createNode();
    g.createEdge(x, x);
    g.createEdge(x, y);
    g.createEdge(x, z);
    g.hideNode(x);
    g.unhideNode(x);
    // The self-loop on x comes back once, not once for each end.
    assertEquals(3, g.edgeCount());

    // The x-y edge will have both ends hidden, and it returns once both are unhidden.
    g.hideNode(x);
    g.hideNode(y);
    g.unhideNode(x);
    g.unhideNode(y);
    assertEquals(3, g.edgeCount());
  }

  @Test
  void mapsAreDisposedOnlyByTheGraphThatMadeThem() {
    Graph2 g = new Graph2();
    Node2 n = g.createNode();
    ChainMap own = g.createNodeMap();
    own.setInt(n, 4);
    assertEquals(4, own.getInt(n));
    // Only the graph that created the map may dispose it. After disposal reads give 0, and a
    // second disposal throws.
    assertThrows(IllegalArgumentException.class,
        () -> new Graph2().disposeNodeMap(own));
    g.disposeNodeMap(own);
    assertEquals(0, own.getInt(n));
    assertThrows(IllegalArgumentException.class, () -> g.disposeNodeMap(own));
  }

  @Test
  void cursorsSurviveRemovalOfTheirElement() {
    CoreYList list = new CoreYList(new Object[] {"a", "b", "c", "d"});
    PointIterator c = list.cursor();
    c.advance();
    // Removing b under the cursor leaves the cursor usable, and advancing then reaches c.
    list.removeAt(c);
    c.advance();
    assertEquals("c", c.current());
    c.next();
    // next() followed by remove() drops c, and the cursor then shows d.
    c.remove();
    assertEquals("d", c.current());
    assertEquals(Arrays.asList("a", "d"), new ArrayList(list));
    HullNode first = list.firstCell();
    // Cells form a ring: the previous cell of the first is the last, and the next cell of the last
    // is the first.
    assertSame(list.lastCell(), list.prev(first));
    assertSame(first, list.next(list.lastCell()));
  }
}
