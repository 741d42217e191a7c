/*
 * Builds a source layout graph of three nodes with arrow-style keys and three edges, then runs
 * NodeMapper.build into a target that already holds one node. It checks the edges and node copies
 * added to the target and the values bound through the SOURCE and TARGET data maps.
 */
package routing.sweep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.graph.Edge2;
import app.graph.EdgeBinder;
import app.graph.EdgeUpdate;
import app.graph.HashDataMap;
import app.graph.Node2;
import app.layout.CoreLayoutGraph;
import core.geom.ArrowStyle;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class NodeMapperTest {
  /**
   * A hash data map that also acts as an EdgeBinder, so values bound to an edge can be read back
   * with get.
   */
  static class Binder extends HashDataMap implements EdgeBinder {
    public void bind(Edge2 edge, Object value) {
      set(edge, value);
    }
  }

  @Test
  void copiesEdgesOntoMappedAndSharedNodes() {
    ArrowStyle s1 = new ArrowStyle(1, 1);
    ArrowStyle port = new ArrowStyle(2, 2);
    CoreLayoutGraph source = new CoreLayoutGraph();
    Node2 a = source.createNode();
    Node2 x = source.createNode();
    Node2 hub = source.createNode();
    source.setNodeKey(a, s1);
    source.setNodeKey(x, port);
    source.setNodeKey(hub, port);
    source.createEdge(a, x);
    source.createEdge(a, hub);
    source.createEdge(hub, a);

    CoreLayoutGraph target = new CoreLayoutGraph();
    Node2 t = target.createNode();
    Binder src = new Binder();
    Binder dst = new Binder();
    target.setDataMap(LinkKeys.SOURCE, src);
    target.setDataMap(LinkKeys.TARGET, dst);
    Map names = new HashMap();
    // Nodes keyed with the port style map onto the target's existing node t, and their edges get
    // "in" bound on the TARGET side.
    names.put(port, t);
    Map styles = new HashMap();
    styles.put(port, "in");

    EdgeUpdate result = new NodeMapper(null).build(target, source, names, styles);
    // There are four new edges although the source has only three.
    assertEquals(4, result.size());
    Edge2 direct = result.firstEdge();
    assertSame(t, direct.target());
    assertSame(port, target.targetArrow(direct));
    assertEquals("in", dst.get(direct));
    // The hub is copied as its own node with the port style and joined to t by an extra edge. The
    // edges a→hub and hub→a then end at the hub copy and at a's copy.
    Edge2 link = (Edge2) result.get(1);
    Node2 hubCopy = link.source();
    assertSame(t, link.target());
    assertSame(port, target.getStyle(hubCopy));
    assertSame(hubCopy, ((Edge2) result.get(2)).target());
    assertSame(direct.source(), ((Edge2) result.get(3)).target());
    // There are three nodes: t plus copies of a and the hub; x maps onto t and gets no copy.
    assertEquals(3, target.nodeCount());
    assertEquals(4, target.edgeCount());
  }
}
