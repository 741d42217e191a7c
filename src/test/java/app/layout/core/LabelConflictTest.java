/*
 * Tests how label candidates are built and how conflicts between them are found.
 * PlacementUtil.buildPlacements rings a node with candidate boxes, and PairWalker feeds pairs of
 * items to an ObstacleChecker that marks candidates lying over node obstacles.
 * CandidatePairHandler links overlapping candidates of different groups in the
 * ConflictGraphBuilder's graph and adds penalties for obstacles they meet. EntryCollection holds
 * the groups and applies changes to that graph.
 */
package app.layout.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.geom.PairWalker;
import app.geom.Placement;
import app.graph.CoreYList;
import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.Node2;
import app.layout.CandidateLabel;
import app.layout.CoreLabelCandidate;
import app.layout.CoreLayoutGraph;
import app.layout.CoreNodeLabelCandidate;
import app.layout.SimpleLayouter;
import app.util.Maps;
import core.geom.Bounds;
import core.geom.Point;
import core.geom.Segment;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class LabelConflictTest {
  private final CoreLayoutGraph g = new CoreLayoutGraph();

  private Node2 node(double x, double y, double w, double h) {
    Node2 n = g.createNode();
    g.setLocation(n, x, y);
    g.setSize(n, w, h);
    return n;
  }

  @Test
  void candidatesRingTheNodeAndThoseOverAnotherNodeAreMarked() {
    // n is 60 by 60; o, 30 by 30, starts at x 70, 10 past n's right side.
    Node2 n = node(0, 0, 60, 60);
    Node2 o = node(70, 0, 30, 30);
    CandidateLabel label = new CandidateLabel();
    label.setStrategy(new SimpleLayouter());
    label.setPlacement(new Placement(0, 10, 20, 10, 0, -1));

    // Without the current placement there are 22 candidates around n.
    CoreYList ring = PlacementUtil.buildPlacements(g, n, label, null, false);
    assertEquals(22, ring.size());
    // Passing true adds the label's current placement as one more candidate, first in the list.
    CoreYList withCurrent = PlacementUtil.buildPlacements(g, n, label, null, true);
    assertEquals(23, withCurrent.size());
    Bounds current = ((CoreLabelCandidate) withCurrent.first()).getBounds();
    assertEquals(List.of(20.0, 25.0), List.of(current.x, current.y));

    // The walk sees the ring together with obstacles for both nodes.
    List items = new ArrayList(ring);
    items.add(new NodeObstacle(n, g.getBoundsOf(n)));
    items.add(new NodeObstacle(o, g.getBoundsOf(o)));
    DataMap marked = Maps.createNodeMap();
    PairWalker.walk(items, new ObstacleChecker(g, null, marked));
    int count = 0;
    for (Object c : ring) {
      // Marks are stored per candidate in the node map, and three of the 22 are set.
      count += marked.getBool(c) ? 1 : 0;
    }
    assertEquals(3, count);
  }

  @Test
  void overlappingCandidatesOfOtherGroupsAreLinkedAndObstaclesPenalised() {
    ConflictGraphBuilder builder = new ConflictGraphBuilder(g, false);
    CoreNodeLabelCandidate a = new CoreNodeLabelCandidate(new Bounds(0, 0, 20, 10), null);
    CoreNodeLabelCandidate b = new CoreNodeLabelCandidate(new Bounds(10, 5, 20, 10), null);
    CoreNodeLabelCandidate c = new CoreNodeLabelCandidate(new Bounds(5, 0, 20, 10), null);
    // Each add puts a candidate into the builder's conflict graph and returns its node there.
    Node2 na = builder.add(a), nb = builder.add(b), nc = builder.add(c);
    EntryCollection groups = new EntryCollection(builder);
    // a and c share a group and b is alone, and indices are assigned before any pair is handled.
    groups.addGroup(group(a, c));
    groups.addGroup(group(b));
    groups.assignIndices();

    CandidatePairHandler handler = new CandidatePairHandler(builder);
    handler.handlePair(new Candidate("A", a, Candidate.KIND_ANCHOR), new Candidate("B", b, Candidate.KIND_ANCHOR));
    handler.handlePair(new Candidate("A", a, Candidate.KIND_ANCHOR), new Candidate("B", b, Candidate.KIND_ANCHOR));
    handler.handlePair(new Candidate("A", a, Candidate.KIND_ANCHOR), new Candidate("C", c, Candidate.KIND_ANCHOR));
    // The repeated a and b pair adds no second edge, and a and c, being in one group, add none.
    assertEquals(1, builder.graph.edgeCount());
    // b appears only in the two a and b calls, so its penalty of 2 comes from those.
    assertEquals(2, builder.penaltyOf(b));

    // o at x 15 to 25 overlaps a, and the segment at y 5 from x -5 to 30 crosses it; together
    // these raise a's penalty to 4.
    Node2 o = node(15, 0, 10, 10);
    handler.handlePair(new Candidate(o, g.getBoundsOf(o), Candidate.KIND_PLAIN), new Candidate("A", a, Candidate.KIND_ANCHOR));
    Edge2 e = g.createEdge(o, node(100, 100, 1, 1));
    handler.handlePair(new Candidate("A", a, Candidate.KIND_ANCHOR),
        new Candidate(e, new Segment(new Point(-5, 5), new Point(30, 5)), Candidate.KIND_MOVABLE));
    assertEquals(4, builder.penaltyOf(a));

    // Once both nodes are added to the groups and the changes applied, the conflict graph is down
    // to two nodes and its one edge is gone.
    groups.addNode(na);
    groups.addNode(nb);
    groups.applyChanges();
    assertEquals(2, builder.graph.nodeCount());
    assertEquals(0, builder.graph.edgeCount());
  }

  /**
   * Wraps candidates in a LayoutStep whose reset and apply do nothing, so only its children matter
   * to the collection.
   */
  private static LayoutStep group(CoreLabelCandidate... labels) {
    LayoutStep step = new LayoutStep(0) {
      public void reset() {
      }

      public void apply(CoreLayoutGraph layout) {
      }
    };
    step.children = new CoreYList(labels);
    return step;
  }
}
