/*
 * Tests LayoutStore, LayoutHost with its view and node lookup, and ValueResolver. The store keeps
 * node boxes and edge routes under object keys and derives integer bounds over both. The host
 * registers graph nodes and edges under names, and its view answers by name from the live graph.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.geom.RouteNode;
import app.graph.Edge2;
import app.graph.Node2;
import app.util.Maps;
import core.geom.ArrowStyle;
import java.awt.Rectangle;
import org.junit.jupiter.api.Test;

class LayoutStoreTest {
  @Test
  void storeAndHostViewGiveTheLayoutsAndBoundsByObject() {
    LayoutStore store = new LayoutStore();
    // An empty store reports a rectangle of width and height -1.
    assertEquals(new Rectangle(0, 0, -1, -1), store.getBounds());
    store.setBox("a", new NodeLayout2(1.5, 2, 10, 10));
    EdgeLayout2 route = new EdgeLayout2();
    route.getPoints().add(new ArrowStyle(20.2, -3));
    store.setRoutes("e", route);
    // Left 1.5 and right 20.2 snap to 1 and 21; top -3, bottom 12.
    assertEquals(new Rectangle(1, -3, 20, 15), store.getBounds());
    // Boxes and routes are kept apart: e has only a route.
    assertNull(store.getBox("e"));

    CoreLayoutGraph graph = new CoreLayoutGraph();
    LayoutHost host = new LayoutHost(graph);
    Node2 a = host.addNode("a");
    Node2 b = host.addNode("b");
    Edge2 e = host.addEdge("e", "a", "b");
    graph.setLocation(b, 40, 0);
    graph.setSize(b, 10, 5);
    LayoutView view = host.getView();
    assertEquals(40, view.getBox("b").getX());
    assertSame(graph.getEdgeLayout(e), view.getRoutes("e"));
    // The view's bounds follow the live graph: b, moved to x 40 and 10 wide, reaches 50.
    assertEquals(new Rectangle(0, 0, 50, 5), view.getBounds());

    app.graph.ChainMap other = Maps.createNodeMap();
    other.set("x", "fallback");
    app.graph.DataMap lookup = host.getNodeLookup(other);
    // The lookup maps a node to the name it was added under and falls back to the other map for
    // keys it does not know.
    assertEquals("a", lookup.get(a));
    assertEquals("fallback", lookup.get("x"));

    app.graph.ChainMap sizes = Maps.createNodeMap();
    sizes.set(a, new RouteNode(3, 4));
    sizes.set(b, "plain");
    // RouteNode values go through the function, 3 times 4 giving 12, while other values come back
    // unchanged.
    ValueResolver resolver = new ValueResolver(size -> size.getWidth() * size.getHeight(), sizes);
    assertEquals(12.0, resolver.get(a));
    assertEquals("plain", resolver.get(b));
  }
}
