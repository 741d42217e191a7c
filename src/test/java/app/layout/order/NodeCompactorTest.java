/*
 * NodeCompactor.layout takes the layers as an array of NodeLists and gives every node an x and its
 * layer index as depth, packing each layer from the left and then shifting nodes right to line up
 * with their neighbours in adjacent layers.
 */
package app.layout.order;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph.Node2;
import app.graph.NodeList;
import org.junit.jupiter.api.Test;

class NodeCompactorTest {
  private final LayerGraph g = new LayerGraph();

  private Node2 node() {
    Node2 n = g.createNode();
    // Every node is 4 wide.
    g.setSize(n, 4);
    return n;
  }

  @Test
  void nodesArePackedLeftThenMovedRightTowardTheirNeighbours() {
    Node2 a = node(), b = node(), x = node(), c = node(), d = node();
    g.createEdge(b, x);
    g.createEdge(x, c);
    g.createEdge(x, d);
    new NodeCompactor().layout(g, new NodeList[] {new NodeList(new Node2[] {a, b}), new NodeList(x),
        new NodeList(new Node2[] {c, d})});
    assertEquals(0, g.getX(a));
    // In the first layer b sits 14 right of a; x, alone in its layer, is shifted from 0 to 14 to
    // line up with b.
    assertEquals(14, g.getX(b));
    assertEquals(14, g.getX(x));
    assertEquals(1, g.getDepth(x));
    assertEquals(0, g.getX(c));
    assertEquals(14, g.getX(d));
  }

  @Test
  void aChainKeepsOneXOnAllItsLayers() {
    Node2 a = node(), d = node(), m1 = node(), m2 = node(), c = node();
    g.createEdge(a, d);
    g.createEdge(a, m1);
    g.createEdge(m1, m2);
    g.createEdge(m2, c);
    new NodeCompactor().layout(g, new NodeList[] {new NodeList(a), new NodeList(new Node2[] {d, m1}),
        new NodeList(m2), new NodeList(c)});
    // The chain from m1 to m2 keeps x 14 across layers 1 and 2, while d, packed first in layer 1,
    // stays at 0.
    assertEquals(14, g.getX(m1));
    assertEquals(14, g.getX(m2));
    assertEquals(0, g.getX(d));
  }
}
