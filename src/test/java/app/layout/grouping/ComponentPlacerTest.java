/*
 * placeNodes collapses each connected component onto its first node, sized to hold the component's
 * own layout; applyForces later brings the removed nodes and edges back, placed around wherever
 * that first node has been moved.
 */
package app.layout.grouping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Node2;
import app.layout.CoreLayoutGraph;
import org.junit.jupiter.api.Test;

class ComponentPlacerTest {
  @Test
  void eachComponentShrinksToItsFirstNodeAndFollowsItBack() {
    CoreLayoutGraph g = new CoreLayoutGraph();
    Node2[] n = new Node2[5];
    for (int i = 0; i < 5; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 10, 10);
    }
    // The triangle n0-n1-n2 and the pair n3-n4 form two components, whose first nodes are n0 and
    // n3.
    g.createEdge(n[0], n[1]);
    g.createEdge(n[1], n[2]);
    g.createEdge(n[2], n[0]);
    g.createEdge(n[3], n[4]);

    ComponentPlacer placer = new ComponentPlacer(g);
    placer.placeNodes();
    assertEquals(2, g.nodeCount());
    assertTrue(g.containsNode(n[0]) && g.containsNode(n[3]));
    // The triangle laid out on a circle is wider than one node.
    assertTrue(g.getWidth(n[0]) > 20);

    // The components' stand-ins are placed far apart, then the components come back around them.
    g.setCenter(n[0], 0, 0);
    g.setCenter(n[3], 300, 0);
    placer.applyForces();

    // With n0 and n3 300 apart, each restored node gets its width of 10 back and lands on its own
    // component's side: the triangle left of x 50, the pair right of 250.
    assertEquals(5, g.nodeCount());
    assertEquals(4, g.edgeCount());
    for (int i = 0; i < 5; i++) {
      assertEquals(10, g.getWidth(n[i]), 1e-9);
      if (i < 3) {
        assertTrue(g.getCenterX(n[i]) < 50, "node " + i);
      } else {
        assertTrue(g.getCenterX(n[i]) > 250, "node " + i);
      }
    }
  }

  @Test
  void aComponentWithoutEdgesKeepsTheSizeOfItsNode() {
    CoreLayoutGraph g = new CoreLayoutGraph();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 lone = g.createNode();
    g.setSize(a, 10, 10);
    g.setSize(b, 10, 10);
    g.setSize(lone, 40, 30);
    g.createEdge(a, b);

    // lone forms a component with no edges, so its 40 by 30 size is kept rather than replaced by a
    // computed one.
    new ComponentPlacer(g).placeNodes();
    assertEquals(40, g.getWidth(lone), 1e-9);
    assertEquals(30, g.getHeight(lone), 1e-9);
  }
}
