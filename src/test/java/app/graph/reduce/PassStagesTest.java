/*
 * Two reduce stages are tested. ConnectivityPass hides self-loops and duplicate edges and turns
 * round an edge that runs against the order of the root's children. EdgeSplitter places edge
 * labels and, once an edge is replaced by a path, gives each label to the piece at its end.
 */
package app.graph.reduce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Edge2;
import app.graph.EdgeUpdate;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.order.Hierarchy;
import app.layout.CoreEdgeLabelLayout;
import app.layout.CoreLayoutGraph;
import app.layout.LabelData;
import app.layout.core.LayoutState;
import core.geom.Bounds;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class PassStagesTest {
  @Test
  void connectivityPassHidesLoopsAndParallelsThenTurnsTheCycleEdgeRound() {
    Graph2 g = new Graph2();
    Node2 r = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    Hierarchy h = new Hierarchy(r);
    h.add(a, h.root());
    h.add(b, h.root());
    h.add(c, h.root());
    Edge2 ab = g.createEdge(a, b);
    Edge2 bc = g.createEdge(b, c);
    Edge2 ca = g.createEdge(c, a);
    Edge2 loop = g.createEdge(b, b);
    Edge2 twin = g.createEdge(a, b);

    PassContext ctx = new PassContext(g, h, null);
    ConnectivityPass pass = new ConnectivityPass();
    pass.run(ctx);

    // Visited holds the hidden edges in creation order: first the loop on b, then the second a to
    // b edge.
    assertEquals(Arrays.asList(loop, twin), new ArrayList(pass.getVisited()));
    assertFalse(g.containsEdge(loop));
    assertFalse(g.containsEdge(twin));
    // a, b, c in that order: c -> a runs against it and now leaves a, marked, with c as its data.
    assertTrue(ctx.isMarked(ca));
    assertSame(a, ca.source());
    assertSame(c, ca.target());
    assertSame(c, ctx.dataOf(ca));
    // Edges that already follow the order stay unmarked.
    assertFalse(ctx.isMarked(ab));
    assertFalse(ctx.isMarked(bc));
  }

  @Test
  void labelsGoToTheirEndsOfASplitEdgeInRankOrder() {
    CoreLayoutGraph g = new CoreLayoutGraph();
    Node2 s = g.createNode();
    Node2 t = g.createNode();
    g.setLocation(t, 100, 0);
    Edge2 e = g.createEdge(s, t);
    // The second LabelData argument sets where the label sits: 1 at the source, 2 at the target, 0
    // in the middle.
    LabelData atSource = new LabelData(g.addLabel(e, new Bounds(0, 0, 10, 4)), 1);
    LabelData atTarget = new LabelData(g.addLabel(e, new Bounds(0, 0, 10, 4)), 2);
    LabelData middle = new LabelData(g.addLabel(e, new Bounds(0, 0, 10, 4)), 0);

    List labels = new ArrayList(Arrays.asList(atTarget, middle, atSource));
    // RankComparator orders by position along the edge, not by the number itself: 1, then 0, then
    // 2.
    Collections.sort(labels, new RankComparator());
    assertEquals(Arrays.asList(atSource, middle, atTarget), labels);

    app.graph.EdgeMap labelMap = g.createEdgeMap();
    labelMap.set(e, new ArrayList(Arrays.asList(atSource, atTarget, middle)));
    EdgeSplitter splitter = new EdgeSplitter(labelMap);
    LayoutState state = new LayoutState(g);
    // With ON_ROUTE the splitter becomes the state's label stage and places the middle label at
    // once.
    splitter.initialize(state, null, EdgeSplitter.ON_ROUTE);

    assertSame(splitter, state.getLabelStage());
    Bounds mid = middle.getLabel().getBox();
    // The box is 10 wide, so its left side lies 5 left of the midpoint between the two centres,
    // which centres the label between s and t.
    assertEquals(g.getCenterX(s) + (g.getCenterX(t) - g.getCenterX(s)) / 2 - 5, mid.x, 1e-9);
    app.graph.DataMap counts = g.getDataMap(splitter.getDataKey());
    // The splitter's data map counts one end label at s and one at t.
    assertEquals(1, counts.getInt(s));
    assertEquals(1, counts.getInt(t));

    // The edge is replaced by three pieces and a mirror dart that the filter drops.
    Node2 m1 = g.createNode();
    Node2 m2 = g.createNode();
    Edge2 p1 = g.createEdge(s, m1);
    Edge2 p2 = g.createEdge(m1, m2);
    Edge2 p3 = g.createEdge(m2, t);
    PassContext ctx = new PassContext(g, new Hierarchy(g.createNode()), null);
    Edge2 mirror = ctx.createMirror(p2);
    ctx.setPath(e, new EdgeUpdate(new Edge2[]{p1, mirror, p2, p3}));
    // e is marked before refresh, and refresh is given e alone.
    ctx.mark(e, true);
    splitter.refresh(ctx, state, null, new EdgeUpdate(e));

    // Each end label lands on the piece at its own end, the middle label goes to p2, and the
    // mirror gets no list.
    assertEquals(Arrays.asList(atSource), labelMap.get(p1));
    assertEquals(Arrays.asList(middle), labelMap.get(p2));
    assertEquals(Arrays.asList(atTarget), labelMap.get(p3));
    assertNull(labelMap.get(mirror));
  }
}
