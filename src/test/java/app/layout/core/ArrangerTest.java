/*
 * Tests Arranger's choice among entries and the extent of a Candidate. arrange returns the fixed
 * entries first. After them come, by rank from high to low, the entries whose box meets none
 * already kept.
 */
package app.layout.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.geom.Placement;
import app.graph.Node2;
import app.layout.CoreLabelCandidate;
import app.layout.CoreLayoutGraph;
import app.layout.CoreNodeLabelLayout;
import core.geom.Bounds;
import core.geom.Segment;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ArrangerTest {
  @Test
  void keepsFixedEntriesThenTheHighestRankedThatMeetNothingKept() {
    CoreLayoutGraph g = new CoreLayoutGraph();
    Node2 n = g.createNode();
    g.setSize(n, 30, 30);
    CoreNodeLabelLayout label = g.addLabel(n, new Bounds(0, 0, 10, 10));

    Arranger arranger = new Arranger(g);
    LayoutEntry node = arranger.addNode(n, 0, true);
    // Rank 9 is the highest, but the box at (5, 5) lies over the fixed node's 30 by 30 box, so it
    // is dropped.
    LayoutEntry inside = arranger.addLabel(label, new CoreLabelCandidate(new Bounds(5, 5, 10, 10), n), 9, false);
    LayoutEntry below = arranger.addLabel(label, new CoreLabelCandidate(new Bounds(0, 31, 10, 10), n), 5, false);
    // Starting at y 35 this box overlaps below, which ranks higher at 5, so it is dropped.
    LayoutEntry belowToo = arranger.addLabel(label, new Bounds(2, 35, 10, 10), 3, false);
    // The rect at (50, 50) meets nothing else and is kept despite having the lowest rank.
    LayoutEntry free = arranger.addRect(new ConnectedRect(new Segment(50, 50), null), 1, false);

    assertEquals(Arrays.asList(node, below, free), arranger.arrange());
    assertEquals(new Bounds(0, 31, 10, 10).x, below.getBounds().x);
  }

  @Test
  void aCandidateWithATurnedTargetTakesTheTargetsExtent() {
    CoreLabelCandidate handle = new CoreLabelCandidate(new Bounds(0, 0, 5, 5), null);
    Candidate plain = new Candidate("p", handle, Candidate.KIND_MOVABLE);
    assertSame(handle, plain.getItem());
    // A candidate without a placement takes the bounds of its item, here 5 wide.
    assertEquals(5, plain.getBounds().width, 1e-9);

    // Anchor (10, 10), 20 wide, 4 high, up vector pointing right: the box lies on its side.
    Candidate turned = new Candidate("t", handle, Candidate.KIND_ANCHOR, new Placement(10, 10, 20, 4, 1, 0));
    // The anchor stays the corner while width and height swap to 4 and 20.
    Bounds b = turned.getBounds();
    assertEquals(10, b.x, 1e-9);
    assertEquals(10, b.y, 1e-9);
    assertEquals(4, b.width, 1e-9);
    assertEquals(20, b.height, 1e-9);
  }
}
