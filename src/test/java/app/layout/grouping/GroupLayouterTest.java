/*
 * GroupLayouter runs a fallback that logs which parent, if any, the CHAIN_KEY map gives for a,
 * then places a at (0, 0) and b at (50, 10), both 20 by 20. The constructor registers a and b as
 * children of group under OrganicLayouter.GROUP_KEY; JUnit builds a new instance for each test, so
 * every test starts from a fresh graph with that map.
 */
package app.layout.grouping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.graph.DataMap;
import app.graph.Node2;
import app.layout.CoreLayoutGraph;
import app.layout.CoreLayouter;
import app.layout.NodeLayout2;
import app.layout.wrap.ConfigKeys;
import app.util.Maps;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class GroupLayouterTest {
  CoreLayoutGraph g = new CoreLayoutGraph();
  Node2 group = g.createNode();
  Node2 a = g.createNode();
  Node2 b = g.createNode();
  /**
   * One entry per fallback call: a's parent from CHAIN_KEY, or "none" when the graph holds no such
   * map.
   */
  List parentsSeen = new ArrayList();

  CoreLayouter fallback = new CoreLayouter() {
    public boolean canLayout(CoreLayoutGraph graph) {
      return true;
    }

    public void doLayout(CoreLayoutGraph graph) {
      DataMap chain = graph.getDataMap(GroupLayouter.CHAIN_KEY);
      parentsSeen.add(chain == null ? "none" : chain.get(a));
      graph.setLocation(a, 0, 0);
      graph.setSize(a, 20, 20);
      graph.setLocation(b, 50, 10);
      graph.setSize(b, 20, 20);
    }
  };

  GroupLayouterTest() {
    app.graph.ChainMap groups = Maps.createNodeMap();
    groups.set(a, group);
    groups.set(b, group);
    g.setDataMap(OrganicLayouter.GROUP_KEY, groups);
  }

  @Test
  void parentsModeHandsTheFallbackTheParentMapAndTakesItAway() {
    GroupLayouter layouter = new GroupLayouter();
    layouter.setFallbackLayouter(fallback);
    // In the default mode the fallback sees group as a's parent, and the CHAIN_KEY map is gone
    // from the graph once doLayout returns.
    layouter.doLayout(g);
    assertEquals(1, parentsSeen.size());
    assertSame(group, parentsSeen.get(0));
    assertNull(g.getDataMap(GroupLayouter.CHAIN_KEY));
  }

  @Test
  void boundsModeFitsTheFlaggedGroupAroundItsNodes() {
    app.graph.ChainMap sources = Maps.createNodeMap();
    sources.setBool(group, true);
    // group is flagged true under SOURCE_KEY, marking it as the group whose box is fitted.
    g.setDataMap(ConfigKeys.SOURCE_KEY, sources);
    GroupLayouter layouter = new GroupLayouter();
    layouter.setLayoutMode(GroupLayouter.MODE_BOUNDS);
    layouter.setFallbackLayouter(fallback);
    layouter.doLayout(g);

    // Bounds mode hands the fallback no CHAIN_KEY map.
    assertEquals("none", parentsSeen.get(0));
    NodeLayout2 box = g.getNodeLayout(group);
    // Union (0, 0)-(70, 30) grown by the default insets of 15.
    assertEquals(-15, box.getX(), 1e-9);
    assertEquals(-15, box.getY(), 1e-9);
    // Width is 70 + 2 * 15 = 100 and height is 30 + 2 * 15 = 60.
    assertEquals(100, box.getWidth(), 1e-9);
    assertEquals(60, box.getHeight(), 1e-9);
    // The caller's SOURCE_KEY map is still the same object afterwards, and no SELECTED_KEY map is
    // left behind.
    assertSame(sources, g.getDataMap(ConfigKeys.SOURCE_KEY));
    assertNull(g.getDataMap(ConfigKeys.SELECTED_KEY));
  }

  @Test
  void aFlatGraphGoesStraightToTheFallback() {
    // Without GROUP_KEY the fallback still runs, but with no CHAIN_KEY map.
    g.removeDataMap(OrganicLayouter.GROUP_KEY);
    GroupLayouter layouter = new GroupLayouter();
    layouter.setFallbackLayouter(fallback);
    layouter.doLayout(g);
    assertEquals("none", parentsSeen.get(0));
  }
}
