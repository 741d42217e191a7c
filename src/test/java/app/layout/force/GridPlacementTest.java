/*
 * Tests grid placement by LayoutUtil.applyLayout under GroupRules stored on the graph. In these
 * cases each column is as wide as its widest node plus the margin on both sides, and each row as
 * high as its tallest node plus the margins. Nodes are centred in their cells, and a node flagged
 * in WRAP_FLAG keeps its position while the grid is placed around it.
 */
package app.layout.force;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph.DataMap;
import app.graph.Node2;
import app.layout.CoreLayoutGraph;
import app.layout.NodeLayout2;
import app.layout.grid.GroupRules;
import app.layout.wrap.WrapKeys;
import app.util.Maps;
import java.util.List;
import org.junit.jupiter.api.Test;

class GridPlacementTest {
  private final CoreLayoutGraph g = new CoreLayoutGraph();
  private final GroupRules rules = new GroupRules();

  /**
   * Places a node, then assigns it a grid column and row in rules.
   */
  private Node2 node(double x, double y, double w, double h, int column, int row) {
    Node2 n = g.createNode();
    g.setLocation(n, x, y);
    g.setSize(n, w, h);
    rules.assign(n, column, row);
    return n;
  }

  private List<Double> at(Node2 n) {
    NodeLayout2 l = g.getNodeLayout(n);
    return List.of(l.getX(), l.getY());
  }

  @Test
  void nodesAreCentredInTheirGridCellsWithinTheMargins() {
    rules.setMargin(5);
    g.setDataMap(GroupRules.KEY, rules);
    Node2 a = node(100, 0, 40, 20, 0, 0);
    Node2 b = node(0, 0, 20, 30, 1, 0);
    Node2 c = node(0, 50, 10, 10, 1, 1);
    LayoutUtil.applyLayout(g, false, null, null);
    // columns 50 and 30 wide, rows 40 and 20 high: cell (0, 0) has its centre at (25, 20)
    assertEquals(List.of(5.0, 10.0), at(a));
    assertEquals(List.of(55.0, 5.0), at(b));
    assertEquals(List.of(60.0, 45.0), at(c));
  }

  @Test
  void withAPinnedNodeTheGridIsLaidOutAroundIt() {
    rules.setMargin(5);
    g.setDataMap(GroupRules.KEY, rules);
    Node2 a = node(100, 0, 40, 20, 0, 0);
    Node2 b = node(0, 0, 20, 30, 1, 0);
    Node2 pinned = node(500, 500, 10, 10, 1, 1);
    DataMap flags = Maps.createNodeMap();
    flags.setBool(pinned, true);
    // Nodes flagged here keep their position, and the grid is laid out to fit them.
    g.setDataMap(WrapKeys.WRAP_FLAG, flags);

    LayoutUtil.applyLayout(g, false, null, null);
    assertEquals(List.of(500.0, 500.0), at(pinned));
    // b stands centred in the pinned node's column (30 wide with its margins), a in the column
    // before it (50 wide)
    assertEquals(505.0, at(b).get(0) + 10, 1e-9);
    assertEquals(at(b).get(0) - 50, at(a).get(0), 1e-9);
  }
}
