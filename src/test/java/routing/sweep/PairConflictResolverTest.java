/*
 * Drives PairConflictResolver over a ConflictSweep that holds paths for two edges between the same
 * nodes. It checks which ends become blocked for a crossing pair of end segments and for a barrier
 * node, and when a tracker over a bounds takes an end.
 */
package routing.sweep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;
import app.layout.NodeLayout2;
import core.geom.Bounds;
import core.geom.Point;
import core.geom.Segment;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class PairConflictResolverTest {
  private static Segment seg(double x1, double y1, double x2, double y2) {
    return new Segment(new Point(x1, y1), new Point(x2, y2));
  }

  @Test
  void blocksTheEndOfTheShorterRouteAndFeedsTrackers() {
    Graph2 g = new Graph2();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Edge2 long1 = g.createEdge(a, b);
    Edge2 short1 = g.createEdge(b, a);
    ConflictSweep sweep = new ConflictSweep(1);
    Segment s1 = seg(0, 0, 10, 0);
    Segment s2 = seg(5, -5, 5, 5);
    // long1's route has two segments and short1's has one, making short1's route the shorter.
    sweep.setPaths(long1, new Segment[] {s1, seg(10, 0, 10, 10)});
    sweep.setPaths(short1, new Segment[] {s2});
    EdgeEnd e1 = new EdgeEnd(long1, s1, 0, true);
    EdgeEnd e2 = new EdgeEnd(short1, s2, 0, true);
    PairConflictResolver resolver = new PairConflictResolver(sweep, null);

    // s1 along y = 0 and s2 along x = 5 cross at (5, 0). Only the shorter route's end, and its
    // segment, become blocked.
    resolver.accept(e1, e2);
    assertTrue(ConflictSweep.isBlockedEnd(sweep, e2));
    assertFalse(ConflictSweep.isBlockedEnd(sweep, e1));
    assertTrue(s2.isBlocked());

    ConflictTracker tracker = new ConflictTracker(new Bounds(0, 0, 20, 20));
    resolver.accept(tracker, e1);
    // Nothing is attached at first; after capacity is set to 1, the same call attaches e1 and
    // records the tracker as added.
    assertEquals(Arrays.asList(), tracker.getAttached());
    sweep.getCounts(long1).capacity = 1;
    resolver.accept(tracker, e1);
    assertEquals(Arrays.asList(e1), tracker.getAttached());
    assertEquals(Arrays.asList(tracker), resolver.getAdded());

    BarrierNode barrier = new BarrierNode(new NodeLayout2(2, -3, 4, 6));
    resolver.accept(e1, barrier);
    // The barrier alone leaves e1 unblocked; once adjust is set to 1, the same call blocks it.
    assertFalse(ConflictSweep.isBlockedEnd(sweep, e1));
    sweep.getCounts(long1).adjust = 1;
    resolver.accept(e1, barrier);
    assertTrue(ConflictSweep.isBlockedEnd(sweep, e1));
  }
}
