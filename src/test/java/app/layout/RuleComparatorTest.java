/*
 * Sorts keys for points lying just outside a 100 by 50 box, using a RuleComparator that looks each
 * key up in the at map.
 */
package app.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.geom.RouteEdge;
import app.geom.Rules;
import app.util.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class RuleComparatorTest {
  @Test
  void pointsGoSideBySideAndClockwiseAlongEachSide() {
    Rules box = new Rules(0, 0, 100, 50);
    app.graph.ChainMap at = Maps.createNodeMap();
    at.set("top2", new RouteEdge(70, -1));
    at.set("top1", new RouteEdge(20, -1));
    at.set("bottom1", new RouteEdge(80, 51));
    at.set("bottom2", new RouteEdge(10, 51));
    at.set("right", new RouteEdge(101, 20));
    at.set("left1", new RouteEdge(-1, 40));
    at.set("left2", new RouteEdge(-1, 5));
    List keys = new ArrayList(Arrays.asList("left2", "right", "bottom2", "top2", "left1", "bottom1", "top1"));
    keys.sort(new RuleComparator(box, at, new ComparatorTag()));
    // Top points run left to right (20, 70), bottom right to left (80, 10), left points bottom to
    // top (y 40, then 5); the sides come in the order top, bottom, right, left.
    assertEquals(Arrays.asList("top1", "top2", "bottom1", "bottom2", "right", "left1", "left2"), keys);
  }
}
