/*
 * Tests LayoutSettings.layout on a CoreLayoutGraph of two 40 by 20 boxes at x 0 and 30, joined by
 * one edge, so they overlap by 10. The margin set before layout decides how the overlap is shared.
 * The third argument is an edge map, which the last test uses to keep an overlapping pair in
 * place.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.Node2;
import app.util.Maps;
import core.geom.ArrowStyle;
import org.junit.jupiter.api.Test;

class LayoutSettingsTest {
  private final CoreLayoutGraph g = new CoreLayoutGraph();
  private final Node2 a = box(0);
  private final Node2 b = box(30);
  private final Edge2 e = g.createEdge(a, b);

  private Node2 box(double x) {
    Node2 n = g.createNode();
    g.setLocation(n, x, 0);
    g.setSize(n, 40, 20);
    return n;
  }

  @Test
  void theSweepPushesOverlappingNodesApartInsideBorderBoxesAndEdgesGetPorts() {
    LayoutSettings settings = new LayoutSettings();
    settings.setMargin(0.5);
    settings.layout(g, null, Maps.createEdgeMap());
    // overlap 10: the later node moves 3/4 of it, the earlier one the rest back
    assertEquals(-2.5, g.getNodeLayout(a).getX(), 1e-9);
    assertEquals(37.5, g.getNodeLayout(b).getX(), 1e-9);
    assertEquals(2, g.nodeCount());
    // Source and target points are 20, half the 40 width, along x with opposite signs.
    assertEquals(new ArrowStyle(20, 0), g.getEdgeLayout(e).getSourcePoint());
    assertEquals(new ArrowStyle(-20, 0), g.getEdgeLayout(e).getTargetPoint());
    // No SOURCE_PORTS map is left on the graph after layout.
    assertNull(g.getDataMap(LayoutKeys.SOURCE_PORTS));
  }

  @Test
  void theSweepLeavesNoBoxesOverlappingWhereTheEarlierOnesAreMovedBack() {
    // Margin -1 runs with three boxes and 0.5 with four; each box is 30 wide and placed 20 after
    // the last, so each overlaps the next by 10.
    for (double margin : new double[] {-1, 0.5}) {
      CoreLayoutGraph boxes = new CoreLayoutGraph();
      int count = margin < 0 ? 3 : 4;
      for (int i = 0; i < count; i++) {
        Node2 n = boxes.createNode();
        boxes.setLocation(n, 20 * i, 0);
        boxes.setSize(n, 30, 20);
      }
      LayoutSettings settings = new LayoutSettings();
      settings.setMargin(margin);
      settings.layout(boxes, null, Maps.createEdgeMap());
      Node2[] n = boxes.getNodeArray();
      for (int i = 1; i < n.length; i++) {
        // A step equal to the width, 30, means neighbours end up touching, whichever margin was
        // set.
        assertEquals(30, boxes.getNodeLayout(n[i]).getX() - boxes.getNodeLayout(n[i - 1]).getX(), 1e-9, "boxes " + (i - 1) + " and " + i + ", margin " + margin);
      }
    }
  }

  @Test
  void withAnchorDataNodesJoinedByAnEdgeThatAllowsOverlapStay() {
    LayoutSettings settings = new LayoutSettings();
    settings.setEnabled(true);
    DataMap overlaps = Maps.createEdgeMap();
    // Marking e true in the map passed to layout keeps a and b in place despite their overlap of
    // 10.
    overlaps.setBool(e, true);
    settings.layout(g, null, overlaps);
    assertEquals(0, g.getNodeLayout(a).getX());
    assertEquals(30, g.getNodeLayout(b).getX());
    // No CoreLayouter.DEFAULT map is left on the graph.
    assertNull(g.getDataMap(CoreLayouter.DEFAULT));
  }
}
