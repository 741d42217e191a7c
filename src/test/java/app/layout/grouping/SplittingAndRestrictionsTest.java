/*
 * NodeSplitter.split gives a node copies that take over some of its edges and marks the node in
 * its split filter; join moves those edges back, deletes the copies and clears the mark. A second
 * test checks how restrictions write the aspect ratio into a RestrictionVisitor's output.
 */
package app.layout.grouping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.Node2;
import app.graph.NodeList;
import app.layout.CoreLayoutGraph;
import app.layout.force.RestrictionVisitor;
import org.junit.jupiter.api.Test;

class SplittingAndRestrictionsTest {
  @Test
  void aSplitNodeHandsItsOtherEdgesToCopiesUntilJoined() {
    CoreLayoutGraph g = new CoreLayoutGraph();
    Node2 hub = g.createNode();
    g.setSize(hub, 10, 10);
    g.setLocation(hub, 5, 5);
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Edge2 ea = g.createEdge(hub, a);
    Edge2 eb = g.createEdge(b, hub);

    NodeSplitter splitter = new NodeSplitter(g);
    NodeList parts = splitter.split(hub);
    // hub has the outgoing ea and the incoming eb; split makes one copy, which receives eb while
    // ea stays on hub.
    assertEquals(1, parts.size());
    Node2 part = parts.firstNode();
    assertSame(part, eb.target());
    assertSame(hub, ea.source());
    // The copy starts at hub's location.
    assertEquals(5, g.getX(part), 1e-9);
    DataMap split = splitter.splitFilter();
    assertTrue(split.getBool(hub));
    assertFalse(split.getBool(a));

    // After join, eb points at hub again, the copy is gone and the graph is back to its three
    // nodes.
    splitter.join();
    assertSame(hub, eb.target());
    assertFalse(g.containsNode(part));
    assertFalse(split.getBool(hub));
    assertEquals(3, g.nodeCount());
  }

  @Test
  void anAspectRatioRestrictionSetsTheRatioAPlainOneLeavesIt() {
    RestrictionVisitor visitor = new RestrictionVisitor();
    // A plain OutputRestriction leaves the ratio at 0; AspectRatioRestriction sets it to its
    // argument.
    new OutputRestriction().applyTo(visitor);
    assertEquals(0, visitor.getOutput().getAspectRatio(), 1e-9);
    new AspectRatioRestriction(1.5).applyTo(visitor);
    assertEquals(1.5, visitor.getOutput().getAspectRatio(), 1e-9);
  }
}
