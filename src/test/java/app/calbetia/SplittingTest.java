/*
 * Three calbetia pieces are checked on small hand-built graphs. NodeSplitter copies nodes and adds
 * a node for each fact chained between their facts. SeparateTypeAggregation runs a wrapped
 * Aggregator once per node group. AnalysisPasses supplies the pass list and a zero-weight check.
 * Each test builds its own graph, so no state is shared between tests.
 */
package app.calbetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.ChainMap;
import app.graph.DataMap;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.util.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.jupiter.api.Test;

class SplittingTest {
  @Test
  void nodeSplitterLinksCopiesAlongFactChains() {
    Graph2 g = new Graph2();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Fact f1 = new Fact("1");
    Fact f2 = new Fact("2");
    Fact f3 = new Fact("3");
    // a starts at f1 and b at f3, so f2 is the only fact between them and needs a node that has no
    // original.
    f1.append(f2);
    f2.append(f3);
    ChainMap facts = Maps.createNodeMap();
    facts.set(a, f1);
    facts.set(b, f3);

    NodeSplitter splitter = new NodeSplitter(g, facts);
    Node2 a1 = splitter.toCopy(a);
    Node2 b1 = splitter.toCopy(b);
    // b holds the last fact of the chain, so its copy is the exit. The split graph holds a1, b1
    // and the f2 node, which makes three.
    assertSame(b1, splitter.getExit());
    assertEquals(3, splitter.getSplitGraph().nodeCount());
    Node2 f2Copy = splitter.getSinglePredecessor(a1);
    assertSame(f2, splitter.factOf(f2Copy));
    assertNull(splitter.toOriginal(f2Copy));
    assertSame(b1, splitter.getSinglePredecessor(f2Copy));
    // Levels count steps from the exit: b1 is at 0, the f2 node at 1 and a1 at 2.
    assertEquals(Arrays.asList(0, 1, 2),
        Arrays.asList(splitter.levelOf(b1), splitter.levelOf(f2Copy), splitter.levelOf(a1)));
    splitter.releaseGraphs();
  }

  @Test
  void separateTypeAggregationRunsTheCorePerGroupAndJoinsTails() {
    Graph2 g = new Graph2();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    g.createEdge(a, c);
    // a and c share group x and b is alone in y, so the one edge, a to c, stays inside group x.
    DataMap groups = Maps.createNodeMap();
    groups.set(a, "x");
    groups.set(b, "y");
    groups.set(c, "x");
    g.setDataMap(Keys.GROUP_KEY, groups);
    List seen = new ArrayList();
    // The stub core records the nodes each call sees and gives every node a fresh unshared Tail,
    // so the test can see how the wrapper joins them.
    Aggregator core = new Aggregator() {
      public boolean accepts(Criterion criterion) {
        return true;
      }

      public boolean aggregate(Graph2 graph, ChainMap splines, Criterion criterion) {
        HashSet shown = new HashSet();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
          shown.add(nc.node());
          splines.set(nc.node(), new Tail(nc.node(), false));
        }
        seen.add(shown);
        return true;
      }
    };
    ChainMap splines = Maps.createNodeMap();

    assertTrue(new SeparateTypeAggregation(core).aggregate(g, splines, () -> (byte) 1));
    // The core is called once per group, first x with {a, c} and then y with {b}. Afterwards the
    // graph is back to three nodes and one edge.
    assertEquals(Arrays.asList(new HashSet(Arrays.asList(a, c)), new HashSet(Arrays.asList(b))), seen);
    assertEquals(3, g.nodeCount());
    assertEquals(1, g.edgeCount());
    // Each group's tail is linked to one common end tail that is flagged as shared.
    Tail end = ((Tail) splines.get(a)).next();
    assertTrue(end.shared);
    assertSame(end, ((Tail) splines.get(b)).next());
  }

  @Test
  void analysisPassesListDeadCodeFirstAndTellZeroWeights() {
    // Of the seven passes, only the first three and their order are checked.
    List passes = AnalysisPasses.allPasses();
    assertEquals(Arrays.asList(AnalysisPasses.deadCodeElimination, AnalysisPasses.copyPropagation,
        AnalysisPasses.strengthReduction), passes.subList(0, 3));
    assertEquals(7, passes.size());

    Graph2 g = new Graph2();
    Node2 a = g.createNode();
    app.graph.Edge2 e = g.createEdge(a, a);
    app.graph.EdgeMap w = Maps.createEdgeMap();
    // A null weight map counts as all zero, and so does -0.0; 2.5 does not.
    assertTrue(AnalysisPasses.isAllZero(g, null));
    w.setDouble(e, -0.0);
    assertTrue(AnalysisPasses.isAllZero(g, w));
    w.setDouble(e, 2.5);
    assertEquals(false, AnalysisPasses.isAllZero(g, w));
  }
}
