/*
 * Exercises the lane and slack helpers against one graph: SlackIndex bound lookups, the lane kinds
 * SlotGroup builds, PriorityComparator ordering and DelegatingNode caching. Task views live in the
 * tasks map, which task() fills and lookup reads, and every node view is a proxy made by view().
 */
package app.layout.order.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Edge2;
import app.graph.Node2;
import app.layout.Constraint;
import app.layout.CoreLayoutGraph;
import app.layout.NodeLayout2;
import core.geom.ArrowStyle;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class LaneModelTest {
  private final CoreLayoutGraph g = new CoreLayoutGraph();
  /**
   * lookup.viewOf reads this map, so an edge never passed through task() has no view.
   */
  private final Map<Edge2, TaskView> tasks = new HashMap<>();

  /** A node view answering 0 and null, of depth 1. */
  private static NodeState view() {
    // Any other primitive return type, such as double or boolean, would get null back, and the
    // proxy call would throw NullPointerException.
    return (NodeState) Proxy.newProxyInstance(LaneModelTest.class.getClassLoader(), new Class[] {NodeState.class},
        (p, m, a) -> m.getName().equals("getDepth") ? (Object) 1 : m.getReturnType() == int.class ? (Object) 0 : null);
  }

  private final ViewLookup lookup = new ViewLookup() {
    public TaskView viewOf(Edge2 edge) {
      return tasks.get(edge);
    }

    public NodeView nodeViewOf(Node2 node) {
      // Each call builds a new proxy, so two views of the same node are different objects.
      return view();
    }
  };

  /**
   * Registers a TaskCopy for a new edge, with finish and start in the third and fifth constructor
   * slots and the given duration, and sets both arrow styles to (end, 0); that x of 10 or 20 shows
   * up as the left bounds below.
   */
  private Edge2 task(Node2 from, Node2 to, Constraint start, Constraint finish, double duration, double end) {
    Edge2 e = g.createEdge(from, to);
    tasks.put(e, new TaskCopy(e, null, finish, null, start, null, null, null, duration, 0, 0));
    g.setSourceStyle(e, new ArrowStyle(end, 0));
    g.setTargetStyle(e, new ArrowStyle(end, 0));
    return e;
  }

  @Test
  void slackIndexFindsRoomBetweenTheBoundsEdgesSetOnANode() {
    Node2 owner = g.createNode();
    Constraint binds = new Constraint(Constraint.FINISH, false);
    Edge2 at10 = task(owner, g.createNode(), binds, null, 1, 10);
    Edge2 at20 = task(owner, g.createNode(), binds, null, 1, 20);
    task(owner, g.createNode(), new Constraint(Constraint.FINISH, true), null, 1, 30);
    // Three tasks leave owner with FINISH constraints: unfixed at 10 and 20, and fixed at 30; the
    // index gets 2 as its fourth argument.
    SlackIndex index = new SlackIndex(owner, lookup, g, 2, new SlackIndexAccess());

    // getLeftBounds starts with 10 and 20. Against at20, a 9 in the second Conflict argument
    // conflicts while a 5 does not; against at10, a 9 in the third conflicts; a fresh BoundEntry
    // at 15, between the two bounds, conflicts too.
    assertEquals(Arrays.asList(10.0, 20.0), Arrays.asList(index.getLeftBounds()[0], index.getLeftBounds()[1]));
    assertTrue(index.conflicts(new Conflict(index.entryFor(at20), 9, 0)));
    assertFalse(index.conflicts(new Conflict(index.entryFor(at20), 5, 0)));
    assertTrue(index.conflicts(new Conflict(index.entryFor(at10), 0, 9)));
    assertTrue(index.conflicts(new Conflict(new BoundEntry(owner, false, 15, null), 0, 0)));
  }

  @Test
  void slotGroupBuildsLanesAfterThePolicyAndDurations() {
    Node2 n = g.createNode();
    g.setSize(n, 40, 20);
    Edge2 e = task(n, g.createNode(), null, null, 5, 0);
    SlotPolicy free = policy(false, 0);
    SlotGroup slots = new SlotGroup(n, g, free, lookup);
    // With a non-fixed policy and a duration-5 task leaving n, the first slot is a WeightedLane.
    assertInstanceOf(WeightedLane.class, slots.firstSlot(1));
    slots.firstSlot(1).addDependency(e);
    // On n's 40 by 20 box the weighted first slot with e added resolves 2.5 to (40, 10), the last
    // slot resolves 10 to (30, 0), one slot is counted, and the lane length is 20.
    assertEquals(new ArrowStyle(40, 10), slots.firstSlot(1).resolve(2.5));
    assertEquals(new ArrowStyle(30, 0), slots.lastSlot(4).resolve(10));
    assertEquals(1, slots.totalCount(1));
    assertEquals(20, slots.laneLength(-1));

    SlotGroup scaled = new SlotGroup(n, g, policy(true, 4), lookup);
    // Fixed slots of width 4 make the middle slot a ScaledLane; on it expand(-1) mirrors
    // resolve(1)'s x of 10 to -10, the length is 5, and clamping turns 7 into 4 and -3 into -1.
    assertInstanceOf(ScaledLane.class, scaled.middleSlot(2));
    assertEquals(new ArrowStyle(10, 20), scaled.middleSlot(2).resolve(1));
    LaneTiming lane = scaled.middleSlot(2);
    assertEquals(new ArrowStyle(-10, 20), lane.expand(-1));
    assertEquals(5, lane.getLength());
    assertEquals(4, lane.clampHigh(7));
    assertEquals(-1, lane.clampLow(-3));

    tasks.put(e, new TaskCopy(e, null, null, null, null, null, null, null, 0, 0, 0));
    // With e's duration and constraints cleared, the first slot is exactly PlainLane; comparing
    // getClass rejects the subclasses that assertInstanceOf would accept.
    assertEquals(PlainLane.class, new SlotGroup(n, g, free, lookup).firstSlot(0).getClass());
  }

  /**
   * Builds a policy with one slot per node, taking the fixed flag and the width from the
   * arguments.
   */
  private SlotPolicy policy(boolean fixed, double width) {
    return new SlotPolicy() {
      public boolean usesFixedSlots() {
        return fixed;
      }

      public int slotCount(Node2 node, CoreLayoutGraph graph) {
        return 1;
      }

      public double fixedWidth() {
        return width;
      }
    };
  }

  @Test
  void priorityComparatorOrdersEdgesByResourceRankAndConstraint() {
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Edge2 first = task(a, g.createNode(), null, null, 1, 500);
    Edge2 second = task(b, g.createNode(), null, null, 1, 0);
    Edge2 early = task(b, g.createNode(), null, new Constraint(Constraint.EARLY, false), 1, 0);
    // a is added to the resource before b.
    Resource r = new Resource();
    r.members().add(a);
    r.members().add(b);
    ResourceList resources = new ResourceList();
    resources.add(r);
    List<Edge2> edges = new ArrayList<>(Arrays.asList(second, first, early));
    edges.sort(new PriorityComparator(g, resources, lookup));
    // first, leaving a, leads despite its end at 500, so a's place in the resource outweighs
    // position; between b's two edges the one with the EARLY constraint comes first.
    assertEquals(Arrays.asList(first, early, second), edges);
  }

  @Test
  void delegatingNodeCachesSidePointsAndKeepsTheDelegatesGroup() {
    DelegatingNode node = new DelegatingNode(view());
    assertEquals(1, node.getDepth());
    NodeLayout2 box = new NodeLayout2(0, 0, 40, 20);
    // The point for side 1 of a 40 by 20 box has z 40.
    assertEquals(40, node.getPoint(1, box).z);
    // peekPoint(1) gives the same point as getPoint(1, …) called with a different box.
    assertEquals(node.getPoint(1, new NodeLayout2(0, 0, 8, 8)), node.peekPoint(1));
    // setGroup is refused with UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class, () -> node.setGroup(null));
  }
}
