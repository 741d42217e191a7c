/*
 * Checks edge path collection and edge marking on a small directed graph s to a to t to x, with a
 * shortcut edge from s to t.
 */
package app.calbetia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;
import org.junit.jupiter.api.Test;

class FlowUtilsTest {
  @Test
  void collectsThePathAndMarksEdgesOffIt() {
    Graph2 g = new Graph2();
    Node2 s = g.createNode();
    Node2 a = g.createNode();
    Node2 t = g.createNode();
    Node2 x = g.createNode();
    Edge2 sa = g.createEdge(s, a);
    Edge2 at = g.createEdge(a, t);
    Edge2 tx = g.createEdge(t, x);
    Edge2 st = g.createEdge(s, t);

    // With no filter the single edge st comes back; the next call's filter rejects st, which
    // leaves sa then at, in path order.
    assertArrayEquals(new Edge2[] {st}, FlowUtils.collectEdges(g, s, t, true, null));
    assertArrayEquals(new Edge2[] {sa, at},
        FlowUtils.collectEdges(g, s, t, true, o -> o != st));
    // Edges run from s toward t, so asking from t to s yields an empty array.
    assertEquals(0, FlowUtils.collectEdges(g, t, s, true, null).length);

    // Edges lying on some route from s to t read false; tx, which leaves t, reads true.
    DataMap marks = FlowUtils.markReachable(g, s, t, true);
    assertFalse(marks.getBool(sa));
    assertFalse(marks.getBool(at));
    assertFalse(marks.getBool(st));
    assertTrue(marks.getBool(tx));
    assertEquals(4, g.edgeCount());
  }
}
