/*
 * Sorts small lists with three comparators and checks the resulting order: segments by length,
 * sweep entries over two self-loop edges with equal totals, and ranked items under a level order.
 */
package routing.sweep;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph.ChainMap;
import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;
import app.util.Maps;
import core.geom.Point;
import core.geom.Segment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class ComparatorsTest {
  @Test
  void ordersSegmentsEntriesAndRankedItems() {
    Segment shortSeg = new Segment(new Point(0, 0), new Point(2, 0));
    Segment longSeg = new Segment(new Point(0, 0), new Point(0, 5));
    List segs = new ArrayList(Arrays.asList(shortSeg, longSeg));
    // Longer segments come first, so length 5 sorts ahead of length 2; the comparator is built
    // with null here.
    Collections.sort(segs, new DescendingDistanceComparator(null));
    assertEquals(Arrays.asList(longSeg, shortSeg), segs);

    Graph2 g = new Graph2();
    Node2 n = g.createNode();
    Edge2 e1 = g.createEdge(n, n);
    Edge2 e2 = g.createEdge(n, n);
    ChainMap totals = Maps.createNodeMap();
    totals.setDouble(e1, 3);
    // With both totals at 3, the expected order puts the unreversed entries first, the one with 4
    // ahead of the one with 1, and the reversed entry with 9 last.
    totals.setDouble(e2, 3);
    SweepEntry reversed = new SweepEntry(e1, true, 9);
    SweepEntry small = new SweepEntry(e2, false, 1);
    SweepEntry big = new SweepEntry(e2, false, 4);
    List entries = new ArrayList(Arrays.asList(reversed, small, big));
    Collections.sort(entries, new TotalDistanceComparator(null, totals));
    assertEquals(Arrays.asList(big, small, reversed), entries);

    LevelOrder order = new LevelOrder(new int[] {5, 1}, new int[] {0, 9});
    RankedItem leftward = new RankedItem(new Segment(new Point(4, 0), new Point(1, 0)),
        new SweepNode(n, 0));
    RankedItem rightward = new RankedItem(new Segment(new Point(1, 0), new Point(4, 0)),
        new SweepNode(n, 1));
    List items = new ArrayList(Arrays.asList(rightward, leftward));
    // The item with SweepNode index 0, whose segment runs toward smaller x, is expected ahead of
    // the item with index 1 running toward larger x.
    Collections.sort(items, new IndexedPairComparator(order));
    assertEquals(Arrays.asList(leftward, rightward), items);
  }
}
