/*
 * PathSolver is tested on a triangle under one root. It builds its own copy graph from the
 * prepared context, prices a route between two nodes, collects route edges into the copy, and
 * empties the copy on reset.
 */
package app.graph.reduce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.graph.Edge2;
import app.graph.EdgeUpdate;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.core.Attributes;
import app.graph.order.Hierarchy;
import org.junit.jupiter.api.Test;

class PathSolverTest {
  @Test
  void findsCheapestRoutesThroughTheFacesAroundTwoNodes() {
    Graph2 g = new Graph2();
    Node2 r = g.createNode();
    Node2 x = g.createNode();
    Node2 y = g.createNode();
    Node2 z = g.createNode();
    Hierarchy h = new Hierarchy(r);
    h.add(x, h.root());
    h.add(y, h.root());
    h.add(z, h.root());
    Edge2 xy = g.createEdge(x, y);
    g.createEdge(y, z);
    g.createEdge(z, x);
    PassContext ctx = new PassContext(g, h, new Attributes(null, null));
    // prepare() runs before the solver is built; the solver's copy then has four nodes.
    ctx.prepare();
    PathSolver solver = new PathSolver(ctx);
    assertEquals(4, solver.copy.nodeCount());

    EdgeUpdate out = new EdgeUpdate();
    // The cost is 2.0 for two steps, and the first step ends where the second starts.
    assertEquals(2.0, solver.computeCost(x, y, new EdgeUpdate(), out));
    assertEquals(2, out.size());
    Edge2 in = out.firstEdge();
    Edge2 leave = out.lastEdge();
    assertSame(in.target(), leave.source());
    // The entering step is marked free, the leaving step left, and the edge that originalOf gives
    // for xy is active.
    assertEquals(PathSolver.STATE_FREE, solver.getMark(in));
    assertEquals(PathSolver.STATE_LEFT, solver.getMark(leave));
    assertEquals(PathSolver.STATE_ACTIVE, solver.getMark(solver.originalOf(xy)));

    EdgeUpdate path = solver.collectEdges(y, z);
    assertEquals(2, path.size());
    // collectEdges adds edges to the copy, which now holds ten.
    assertEquals(10, solver.copy.edgeCount());
    solver.reset();
    assertEquals(0, solver.copy.nodeCount());
  }
}
