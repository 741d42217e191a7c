package app.layout.grouping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.CoreLayoutGraph;
import app.layout.NodeLayout2;
import app.util.Maps;
import java.awt.geom.Rectangle2D;
import org.junit.jupiter.api.Test;

/**
 * GroupingLayouter gets one group of three heavily overlapping nodes and a bounds calculator
 * defined here; after doLayout no two children intersect, each lies inside the group's box, and
 * n[0] keeps its width.
 */
class GroupingLayouterTest {
  /**
   * Copies a node's layout into a Rectangle2D so that intersects and contains can be used on it.
   */
  static Rectangle2D box(CoreLayoutGraph g, Node2 n) {
    NodeLayout2 l = g.getNodeLayout(n);
    return new Rectangle2D.Double(l.getX(), l.getY(), l.getWidth(), l.getHeight());
  }

  @Test
  void spreadsOverlappingNodesApartAndFitsTheGroupAroundThem() {
    CoreLayoutGraph g = new CoreLayoutGraph();
    Node2 group = g.createNode();
    Node2[] n = new Node2[3];
    for (int i = 0; i < 3; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 20);
      // Nodes sit at (100, 100), (105, 103) and (110, 106), each 30 by 20, so every pair overlaps.
      g.setLocation(n[i], 100 + 5 * i, 100 + 3 * i);
    }
    app.graph.ChainMap groups = Maps.createNodeMap();
    for (int i = 0; i < 3; i++) {
      groups.set(n[i], group);
    }
    g.setDataMap(OrganicLayouter.GROUP_KEY, groups);

    GroupingLayouter layouter = new GroupingLayouter();
    // Unions the children's boxes and grows the result by 5 on each side; r starts null and takes
    // the first child's box, so the lambda needs at least one child.
    layouter.setGroupBoundsCalculator((graph, groupNode, children) -> {
      Rectangle2D r = null;
      for (NodeCursor nc = children.nodes(); nc.ok(); nc.advance()) {
        Rectangle2D b = box(graph, nc.node());
        r = r == null ? b : r.createUnion(b);
      }
      return new Rectangle2D.Double(r.getX() - 5, r.getY() - 5, r.getWidth() + 10, r.getHeight() + 10);
    });
    assertTrue(layouter.canLayout(g));
    layouter.doLayout(g);

    for (int i = 0; i < 3; i++) {
      for (int j = i + 1; j < 3; j++) {
        assertFalse(box(g, n[i]).intersects(box(g, n[j])), i + " overlaps " + j);
      }
      assertTrue(box(g, group).contains(box(g, n[i])));
    }
    // n[0] is still 30 wide after being moved.
    assertEquals(30, g.getNodeLayout(n[0]).getWidth());
  }
}
