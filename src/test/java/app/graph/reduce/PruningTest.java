package app.graph.reduce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.order.Hierarchy;
import app.graph.order.TreeItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PruningTest {
  Graph2 g;
  Hierarchy h;
  Node2 r;
  Node2 a;
  Node2 b;
  Node2 a1;
  Node2 a2;
  Node2 b1;
  Edge2 e1;
  Edge2 e2;
  Edge2 e3;

  @BeforeEach
  void build() {
    g = new Graph2();
    r = g.createNode();
    a = g.createNode();
    b = g.createNode();
    a1 = g.createNode();
    a2 = g.createNode();
    b1 = g.createNode();
    h = new Hierarchy(r);
    TreeItem ia = h.add(a, h.root());
    TreeItem ib = h.add(b, h.root());
    h.add(a1, ia);
    h.add(a2, ia);
    h.add(b1, ib);
    e1 = g.createEdge(a1, a2);
    e2 = g.createEdge(a2, b1);
    e3 = g.createEdge(b1, a1);
  }

  @Test
  void sweeperStandsInRepresentativesAndRestoresOriginals() {
    assertThrows(RuntimeException.class, new Sweeper(g, h)::reduceEdges);
    Sweeper sweeper = new Sweeper(g, h);

    sweeper.mergeParallel();
    assertEquals(3, sweeper.getPending().size());
    Edge2 across = (Edge2) sweeper.getPending().get(1);
    assertSame(a, across.source());
    assertSame(b, across.target());
    assertSame(e2, sweeper.getRepresentative(across));
    assertFalse(g.containsEdge(e2));

    sweeper.reduceEdges();
    sweeper.attachAll();
    assertEquals(0, g.edgeCount());
    sweeper.detachFrom(h.root());
    assertFalse(g.contains(r));
    assertEquals(2, g.edgeCount());
    sweeper.attachTo(h.root());
    assertTrue(g.contains(r));

    sweeper.detachAll();
    sweeper.removeEdges();
    sweeper.commit();
    assertEquals(new HashSet(Arrays.asList(e1, e2, e3)),
        new HashSet(new ArrayList(new app.graph.EdgeUpdate(g.edges()))));
    assertEquals(3, g.nodeCount());
  }

  @Test
  void prunerDropsTheEdgesThatCloseCyclesBetweenSiblings() {
    assertEquals(Arrays.asList(e1, e2), new ArrayList(GraphPruner.compute(g, h)));
    assertEquals(3, g.edgeCount());
    assertTrue(g.contains(a1) && g.contains(a2) && g.contains(b1));
    assertFalse(g.contains(a));
  }
}
