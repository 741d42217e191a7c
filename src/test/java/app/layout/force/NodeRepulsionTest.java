/*
 * Checks that NodeRepulsion.repelNodes moves each node that has a ForceNode in the pass's lookup
 * towards that entry's centre by at most the first argument, and leaves nodes without an entry
 * where they are.
 */
package app.layout.force;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph.Node2;
import app.layout.CoreLayoutGraph;
import org.junit.jupiter.api.Test;

class NodeRepulsionTest {
  @Test
  void nodesStepTowardsTheirLayoutNodesUpToTheLimit() {
    CoreLayoutGraph g = new CoreLayoutGraph();
    Node2 far = g.createNode();
    Node2 near = g.createNode();
    Node2 free = g.createNode();
    g.setSize(far, 10, 10);
    g.setSize(near, 10, 10);
    g.setLocation(near, 100, 100);
    NodeRepulsion pass = new NodeRepulsion(new ForceSettings(), g);
    // far's centre (5, 5) is pulled towards (5, 25), near's centre (105, 105) towards (106, 105).
    pass.getLookup().put(far, new ForceNode(far, 5, 25, 10, 10));
    pass.getLookup().put(near, new ForceNode(near, 106, 105, 10, 10));

    // far's target lies 20 straight below its centre, so it moves the full limit of 3 along y
    // only, and the returned value is that same 3.
    double step = pass.repelNodes(3, 0.5);

    assertEquals(3, step, 1e-9);
    assertEquals(0, g.getX(far), 1e-9);
    assertEquals(3, g.getY(far), 1e-9);
    // A distance of 1.5 or less is left alone.
    assertEquals(100, g.getX(near), 1e-9);
    // free has no lookup entry and stays at the origin.
    assertEquals(0, g.getX(free), 1e-9);
  }
}
