/*
 * Tests EdgeRouter on a two-node graph: a 40 by 20 source and a same-sized target at x 100, joined
 * by one edge that carries a 10 by 6 label. The routes helper builds the router from a straight
 * path and the given options. It checks the computed route end, then collects the label routes
 * into a list that each test inspects.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geom.Path;
import app.graph.CoreYList;
import app.graph.Edge2;
import app.graph.Node2;
import core.geom.ArrowStyle;
import core.geom.Bounds;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class EdgeRouterTest {
  private final CoreLayoutGraph g = new CoreLayoutGraph();
  private final Edge2 edge;
  private final CoreEdgeLabelLayout label;

  EdgeRouterTest() {
    Node2 s = g.createNode();
    Node2 t = g.createNode();
    g.setSize(s, 40, 20);
    g.setLocation(t, 100, 0);
    g.setSize(t, 40, 20);
    edge = g.createEdge(s, t);
    label = g.addLabel(edge, new Bounds(0, 0, 10, 6));
  }

  private List<EdgeRoute> routes(LayoutOptions options) {
    // The path goes through (20, 10) and (120, 10), and the route end must sit at position 20
    // along it, within 0.2.
    Path path = new Path(List.of(new ArrowStyle(20, 10), new ArrowStyle(120, 10)));
    EdgeRouter router = new EdgeRouter(new LayoutContext(options, path, 1, 2, 10, 6), edge);
    assertEquals(20, ((RouteEnd) router.computeRoute()).getPosition(), 0.2);
    CoreYList list = router.routeEdges(label, g.getEdgeLayout(edge), g.getNodeLayout(edge.source()), g.getNodeLayout(edge.target()));
    return new ArrayList<>(list);
  }

  @Test
  void labelPlacesAfterTheSourceOnTheAllowedSideAndTheEdgeEndItself() {
    // With these options the first four routes lie on the left side past position 20, and the
    // fifth is the edge end itself.
    List<EdgeRoute> routes = routes(new LayoutOptions(false, (byte) 2, false, true));
    assertEquals(5, routes.size());
    for (EdgeRoute r : routes.subList(0, 4)) {
      assertEquals(RouteEnd.LEFT, r.getEnd().getSide());
      assertTrue(r.getEnd().getPosition() > 20);
    }
    assertEquals(new ArrowStyle(65, 4), routes.get(1).getLocation());
    EdgeRoute end = routes.get(4);
    // The end's location is the (1, 2) passed to the LayoutContext, and it stays movable.
    assertEquals(new ArrowStyle(1, 2), end.getLocation());
    assertEquals(false, end.isFixed());
  }

  @Test
  void inLabelingModeLabelsStayOnTheEdgeAndTheEndIsFixed() {
    // Compared with the test above, labeling mode adds a sixth route, puts the third on the edge
    // at y 7 instead of on a side, and fixes the last.
    List<EdgeRoute> routes = routes(new LayoutOptions(true, (byte) 0, true, true));
    assertEquals(6, routes.size());
    assertEquals(RouteEnd.ON_EDGE, routes.get(2).getEnd().getSide());
    assertEquals(new ArrowStyle(65, 7), routes.get(2).getLocation());
    assertTrue(routes.get(5).isFixed());
  }
}
