/*
 * Tests for the adapter classes that present core layout objects through the layout API
 * interfaces. GraphBase.wrap and unwrap convert between the two sides, and the asserts expect
 * wrapping the same core object to return the same API object. The Row layouter is the common
 * workload. Stages such as a minimum node size stage, a label translator over a multiplexer and a
 * node filter run it through the API, and the tests read the results back through the same API. A
 * copy factory and a writer are checked against the core graph's boxes.
 */
package com.intellij.openapi.graph.impl.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Node2;
import app.graph.NodeCursor;
import app.layout.CoreLabelCandidate;
import app.layout.CoreLabelLayoutTranslator;
import app.layout.CoreLayoutGraph;
import app.layout.CoreLayoutGraphCopyFactory;
import app.layout.CoreLayoutGraphWriter;
import app.layout.CoreLayoutMultiplexer;
import app.layout.CoreLayouter;
import app.layout.CoreMinNodeSizeStage;
import app.layout.grouping.NodeFilter;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Graph;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.impl.GraphBase;
import com.intellij.openapi.graph.layout.LabelCandidate;
import com.intellij.openapi.graph.layout.LayoutGraphCopyFactory;
import com.intellij.openapi.graph.layout.LayoutGraph;
import com.intellij.openapi.graph.layout.LayoutStage;
import com.intellij.openapi.graph.layout.Layouter;
import core.geom.Bounds;
import java.io.StringWriter;
import org.junit.jupiter.api.Test;

class LayoutAdaptersTest {
  /** Puts the nodes in a row, 10 apart, tops at y = 0, in node order. */
  static final class Row implements CoreLayouter {
    /**
     * Smallest width seen during any doLayout call. It shows what sizes a stage handed to the
     * layouter, which can differ from the sizes left afterwards.
     */
    double seenMinWidth = Double.MAX_VALUE;

    public boolean canLayout(CoreLayoutGraph graph) {
      return true;
    }

    public void doLayout(CoreLayoutGraph graph) {
      double x = 0;
      for (NodeCursor c = graph.nodes(); c.ok(); c.advance()) {
        seenMinWidth = Math.min(seenMinWidth, graph.getWidth(c.node()));
        graph.setLocation(c.node(), x, 0);
        x += graph.getWidth(c.node()) + 10;
      }
    }
  }

  @Test
  void layoutersAndStagesRunOnALayoutGraphThroughTheApi() throws Exception {
    CoreLayoutGraph core = new CoreLayoutGraph();
    LayoutGraph graph = new LayoutGraphImpl(core) {};
    Node a = graph.createNode();
    Node b = graph.createNode();
    Edge ab = graph.createEdge(a, b);
    graph.setSize(a, 4, 4);
    graph.setSize(b, 30, 20);
    // Unwrapping a node and wrapping it again yields the same API node.
    assertSame(a, GraphBase.wrap(GraphBase.unwrap(a, Object.class), Node.class));

    Row row = new Row();
    Layouter layouter = new LayouterImpl(row);
    // With a minimum of 20 by 20, the 4 by 4 node a is laid out as 20 wide: it is placed at x 0,
    // its centre is at 10 and b follows at 20 plus the gap of 10, which is 30. Afterwards a is
    // back to width 4.
    LayoutStage minSize = new MinNodeSizeStageImpl(new CoreMinNodeSizeStage(null, 20, 20));
    minSize.setCoreLayouter(layouter);
    assertSame(layouter, minSize.getCoreLayouter());
    assertTrue(minSize.canLayout(graph));
    minSize.doLayout(graph);

    assertEquals(20, row.seenMinWidth);
    assertEquals(4, graph.getWidth(a));
    assertEquals(10, graph.getCenterX(a));
    assertEquals(30, graph.getX(b));
    // The box ends at b's x of 30 plus its width of 30, which is 60.
    assertEquals(60, graph.getBoundingBox().getMaxX());
    graph.setSourcePointAbs(ab, graph.getCenter(a));
    // A source point set at a's absolute centre is 0 relative to that centre.
    assertEquals(0, graph.getSourcePointRel(ab).getX());

    LayoutStage translator = new LabelLayoutTranslatorImpl(new CoreLabelLayoutTranslator());
    ((LabelLayoutTranslatorImpl) translator).setTranslateNodeLabelsEnabled(true);
    assertTrue(((LabelLayoutTranslatorImpl) translator).isTranslateNodeLabelsEnabled());
    CoreLayoutMultiplexer mux = new CoreLayoutMultiplexer();
    Layouter multiplexer = new LayoutMultiplexerImpl(mux);
    translator.setCoreLayouter(multiplexer);
    Row chosen = new Row();
    core.setDataMap(CoreLayoutMultiplexer.SELECTOR_KEY, core.createNodeMap());
    // The selector map assigns the chosen Row to b. The map must be set on the core graph, keyed
    // by the unwrapped node.
    core.getDataMap(CoreLayoutMultiplexer.SELECTOR_KEY).set(GraphBase.unwrap(b, Object.class), chosen);
    graph.moveBy(b, 100, 0);
    translator.doLayout(graph);
    assertEquals(4, chosen.seenMinWidth);
    // b ends at 14, which is a's width of 4 plus the gap of 10, so the chosen Row placed both
    // nodes without the earlier minimum size.
    assertEquals(14, graph.getX(b));

    LabelRankingImpl ranking = new LabelRankingImpl(c -> c.getBox().width * c.getBox().height);
    // The ranking's profit here is the candidate's box area, 2 by 3, which is 6.
    assertEquals(6.0, ranking.getProfit((LabelCandidate) GraphBase.wrap(new CoreLabelCandidate(new Bounds(0, 0, 2, 3), null), LabelCandidate.class)));

    StringWriter out = new StringWriter();
    new LayoutGraphWriterImpl(new CoreLayoutGraphWriter(core)).write(out);
    // Each node line holds its index, x, y, width and height. Each edge line holds its source and
    // target indices.
    assertEquals("node 0 0.0 0.0 4.0 4.0\nnode 1 14.0 0.0 30.0 20.0\nedge 0 1\n", out.toString());
    assertSame(graph, GraphBase.wrap(core, LayoutGraph.class));
    // A core graph that was never wrapped through LayoutGraphImpl cannot be wrapped as a
    // LayoutGraph.
    assertThrows(IllegalArgumentException.class, () -> GraphBase.wrap(new CoreLayoutGraph(), LayoutGraph.class));
  }

  @Test
  void aCoreStageShownAsALayoutStageRunsItsLayouterAndTheCopyFactoryCopiesTheBoxes() {
    CoreLayoutGraph core = new CoreLayoutGraph();
    LayoutGraph graph = new LayoutGraphImpl(core) {};
    Node a = graph.createNode();
    Node b = graph.createNode();
    Edge ab = graph.createEdge(a, b);
    graph.setSize(b, 30, 20);
    graph.moveBy(a, 100, 100);
    graph.moveBy(b, 50, 50);
    core.setDataMap(NodeFilter.SELECTED_KEY, core.createNodeMap());
    core.getDataMap(NodeFilter.SELECTED_KEY).setBool(GraphBase.unwrap(b, Object.class), true);

    // Wrapping a core stage as a LayoutStage gives a LayoutStageImpl, which then takes an API
    // layouter as its core layouter.
    LayoutStage filter = (LayoutStage) GraphBase.wrap(new NodeFilter(null), LayoutStage.class);
    assertTrue(filter instanceof LayoutStageImpl);
    Layouter row = new LayouterImpl(new Row());
    filter.setCoreLayouter(row);
    assertSame(row, filter.getCoreLayouter());
    assertTrue(filter.canLayout(graph));
    filter.doLayout(graph);
    // Only the selected node b is laid out and moved to x 0. a keeps its x of 100, and both nodes
    // are still in the graph afterwards.
    assertEquals(0, graph.getX(b));
    assertEquals(100, graph.getX(a));
    assertEquals(2, core.nodeCount());

    LayoutGraphCopyFactory factory = (LayoutGraphCopyFactory) GraphBase.wrap(new CoreLayoutGraphCopyFactory(), LayoutGraphCopyFactory.class);
    Graph copy = factory.createGraph();
    Node ca = factory.copyNode(copy, a);
    Node cb = factory.copyNode(copy, b);
    factory.copyEdge(copy, ca, cb, ab);
    assertEquals(1, copy.edgeCount());
    CoreLayoutGraph copied = (CoreLayoutGraph) GraphBase.unwrap(copy, Object.class);
    assertEquals(100, copied.getX((Node2) GraphBase.unwrap(ca, Node2.class)));
    // The copies keep the original boxes: a's x of 100 and b's width of 30.
    assertEquals(30, copied.getWidth((Node2) GraphBase.unwrap(cb, Node2.class)));
  }
}
