/*
 * The reduction steps built on ReductionContext are tested. PathFinder replaces each edge with a
 * path through the hierarchy, and Contractor runs on fresh and traced contexts. GraphCopy builds a
 * graph of cells and darts, and Collector hides pruned edges. Each test makes its own graph and
 * hierarchy.
 */
package app.graph.reduce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.ChainMap;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.core.Attributes;
import app.graph.order.Hierarchy;
import app.graph.order.TreeItem;
import app.util.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ReductionTest {
  /**
   * Each edge becomes a [source, target] pair, in the path's cursor order, so paths compare as
   * plain lists.
   */
  private static List ends(EdgeUpdate path) {
    List out = new ArrayList();
    for (EdgeCursor c = path.cursor(); c.ok(); c.advance()) {
      out.add(Arrays.asList(c.edge().source(), c.edge().target()));
    }
    return out;
  }

  @Test
  void pathFinderRoutesEdgesUpAndDownTheHierarchy() {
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
    Edge2 across = g.createEdge(a1, b1);
    Edge2 inside = g.createEdge(a1, a2);
    List traced = new ArrayList();
    ReductionContext ctx = new ReductionContext(g, h,
        new Attributes((seed, path) -> traced.add(seed), null));

    // Both the result and the callbacks follow edge creation order.
    assertEquals(Arrays.asList(across, inside), new ArrayList(PathFinder.compute(ctx)));
    assertEquals(Arrays.asList(across, inside), traced);
    EdgeUpdate path = ctx.pathOf(across);
    // across climbs from a1 through a to the root r, then descends through b to b1. inside climbs
    // only to a, the shared parent, and goes down to a2.
    assertEquals(Arrays.asList(Arrays.asList(a1, a), Arrays.asList(a, r), Arrays.asList(r, b),
        Arrays.asList(b, b1)), ends(path));
    assertEquals(Arrays.asList(Arrays.asList(a1, a), Arrays.asList(a, a2)),
        ends(ctx.pathOf(inside)));
    Edge2 first = path.firstEdge();
    // Each path edge records the seed it came from.
    assertSame(across, ctx.originOf(first));
    // Links run toward step 2, the step that leaves the root: step 0 links to 1, step 1 to 2, and
    // step 3 back to 2.
    assertSame(path.get(1), ctx.getLink(first));
    assertSame(path.get(2), ctx.getLink((Edge2) path.get(1)));
    assertSame(path.get(2), ctx.getLink((Edge2) path.get(3)));
    assertSame(first, ctx.outgoingOf(a1).firstEdge());
    // The seed and its mirror are gone, and twelve edges remain, twice the six path edges.
    assertFalse(g.contains(across));
    assertFalse(g.contains(ctx.mirrorOf(across)));
    assertEquals(12, g.edgeCount());
  }

  @Test
  void anItemTakenOutOfTheHierarchyLeavesItsChildrenOneLevelUp() {
    Graph2 g = new Graph2();
    Node2 r = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 a1 = g.createNode();
    Node2 b1 = g.createNode();
    Hierarchy h = new Hierarchy(r);
    TreeItem ia = h.add(a, h.root());
    TreeItem ib = h.add(b, h.root());
    h.add(a1, ia);
    h.add(b1, ib);
    // a is taken out, so a1 hangs directly off r and its path skips a.
    h.remove(ia);
    Edge2 across = g.createEdge(a1, b1);
    ReductionContext ctx = new ReductionContext(g, h, new Attributes((seed, path) -> { }, null));

    PathFinder.compute(ctx);
    assertEquals(Arrays.asList(Arrays.asList(a1, r), Arrays.asList(r, b), Arrays.asList(b, b1)), ends(ctx.pathOf(across)));
  }

  @Test
  void contractorRunsOnAFreshContextAndAfterThePathsAreTraced() {
    Graph2 g = new Graph2();
    Node2 r = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 a1 = g.createNode();
    Hierarchy h = new Hierarchy(r);
    TreeItem ia = h.add(a, h.root());
    h.add(b, h.root());
    h.add(a1, ia);
    Edge2 across = g.createEdge(a1, b);
    Edge2 down = g.createEdge(r, a);

    // Even with no traced paths, Contractor gives each of the two edges a mirror.
    Contractor.run(new ReductionContext(g, h, new Attributes(null, null)));
    assertEquals(4, g.edgeCount(), "each edge got its mirror");

    Graph2 traced = new Graph2();
    Node2[] n = {traced.createNode(), traced.createNode(), traced.createNode(), traced.createNode()};
    Hierarchy h2 = new Hierarchy(n[0]);
    TreeItem i1 = h2.add(n[1], h2.root());
    h2.add(n[2], h2.root());
    h2.add(n[3], i1);
    Edge2 seed = traced.createEdge(n[3], n[2]);
    ReductionContext ctx = new ReductionContext(traced, h2, new Attributes(null, null));
    PathFinder.compute(ctx);
    // Running Contractor after PathFinder leaves the seed's path n3, n1, n0, n2 intact.
    Contractor.run(ctx);
    assertEquals(Arrays.asList(Arrays.asList(n[3], n[1]), Arrays.asList(n[1], n[0]), Arrays.asList(n[0], n[2])),
        ends(ctx.pathOf(seed)));
  }

  @Test
  void graphCopyHasOneNodePerCellAndAnEdgePerDart() {
    Graph2 g = new Graph2();
    Node2 x = g.createNode();
    Node2 y = g.createNode();
    Node2 z = g.createNode();
    Edge2 xy = g.createEdge(x, y);
    g.createEdge(y, z);
    g.createEdge(z, x);
    ChainMap multiplicity = Maps.createNodeMap();
    // xy gets multiplicity 3; its mirror has no value and counts once.
    multiplicity.setInt(xy, 3);
    ReductionContext ctx = new ReductionContext(g, null, new Attributes(null, multiplicity));
    ctx.prepare();
    GraphCopy copy = new GraphCopy(ctx);
    copy.build();

    // A triangle has two cells, inside and outside, and each of its three edges gives two darts,
    // so the copy has two nodes and six edges.
    assertEquals(2, copy.copy.nodeCount());
    assertEquals(6, copy.copy.edgeCount());
    // originalOf maps xy to its copy edge and copyOf maps back. The copy edge runs from the node
    // of xy's cell to the node of its mirror's cell.
    Edge2 copied = copy.originalOf(xy);
    assertSame(xy, copy.copyOf(copied));
    assertEquals(3, copy.countOf(copied));
    assertEquals(1, copy.countOf(copy.originalOf(ctx.mirrorOf(xy))));
    assertSame(copy.nodeOf(ctx.cellOf(xy)), copied.source());
    assertSame(copy.nodeOf(ctx.cellOf(ctx.mirrorOf(xy))), copied.target());
    // reset empties the copy graph.
    copy.reset();
    assertEquals(0, copy.copy.nodeCount());
  }

  @Test
  void collectorKeepsThePrunedResultHiddenAndMirrorsTheRest() {
    Graph2 g = new Graph2();
    Node2 r = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 a1 = g.createNode();
    Node2 b1 = g.createNode();
    Hierarchy h = new Hierarchy(r);
    h.add(a1, h.add(a, h.root()));
    h.add(b1, h.add(b, h.root()));
    Edge2 forth = g.createEdge(a1, b1);
    Edge2 back = g.createEdge(b1, a1);
    PassContext ctx = new PassContext(g, h, new Attributes(null, null));
    Collector collector = new Collector();

    collector.run(ctx);
    // forth is the only visited edge and is left hidden without a mirror, while back stays in the
    // graph and gets one.
    assertEquals(Arrays.asList(forth), new ArrayList(collector.getVisited()));
    assertFalse(g.contains(forth));
    assertTrue(g.contains(back));
    assertNotNull(ctx.mirrorOf(back));
    assertNull(ctx.mirrorOf(forth));
  }
}
