/*
 * Reducer takes the reducible set of each edge it is given out of the graph, but skips locked
 * edges.
 */
package app.graph.reduce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Edge2;
import app.graph.EdgeUpdate;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.core.Attributes;
import app.graph.order.Hierarchy;
import org.junit.jupiter.api.Test;

class ReducerTest {
  @Test
  void reducesTheSetsOfWeightedEdgesAndPassesOverLockedOnes() {
    Graph2 g = new Graph2();
    Node2 r = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Hierarchy h = new Hierarchy(r);
    h.add(a, h.root());
    h.add(b, h.root());
    h.add(c, h.root());
    ReductionContext ctx = new ReductionContext(g, h, new Attributes(null, null));
    Edge2 x = g.createEdge(a, b);
    Edge2 y = g.createEdge(a, c);
    Edge2 e = g.createEdge(b, c);
    Edge2 f = g.createEdge(c, b);
    ctx.prepare();
    // x and y both route over e and f; after refresh, x has weight 1.
    ctx.setPath(x, new EdgeUpdate(new Edge2[] {e, f}));
    ctx.refresh(x);
    ctx.setPath(y, new EdgeUpdate(new Edge2[] {e, f}));
    ctx.refresh(y);
    assertEquals(1, ctx.weightOf(x));
    ctx.setReducibleSet(x, new EdgeUpdate(e));
    ctx.setReducibleSet(y, new EdgeUpdate(f));
    ctx.setLocked(y, true);

    // y comes first but is locked, so only x's set {e} is removed, along with e's mirror, and x's
    // set becomes null. f and y's one-edge set remain.
    new Reducer(ctx).reduce(new EdgeUpdate(new Edge2[] {y, x}));

    assertFalse(g.contains(e));
    assertFalse(g.contains(ctx.mirrorOf(e)));
    assertNull(ctx.reducibleSetOf(x));
    assertTrue(g.contains(f));
    assertEquals(1, ctx.reducibleSetOf(y).size());
  }
}
