/*
 * Exercises core.geom helpers with numbers that can be checked by hand. The cases cover a circle's
 * intersections with horizontal and vertical lines, a general line and a rectangle, and circles
 * built from three points or from a chord and a radius. They also cover angle wrapping into one
 * turn, the convex hull of a CoreYList, a tree node's two sorted edge lists, and segments taken
 * pairwise from a point cursor.
 */
package core.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.CoreYList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class GeometryTest {
  @Test
  void circleIntersections() {
    Circle c = new Circle(Point.ORIGIN, 5);
    // At y = 3 the half-width is sqrt(25 − 9) = 4, giving (−4, 3) and (4, 3), with the smaller x
    // first.
    assertArrayEquals(new Point[] {new Point(-4, 3), new Point(4, 3)}, c.intersectionsAtY(3));
    assertArrayEquals(new Point[] {new Point(3, -4), new Point(3, 4)}, c.intersectionsAtX(3));
    // y = 6 lies beyond the radius 5, and the expected result is null rather than an empty array.
    assertNull(c.intersectionsAtY(6));
    // x = 5 touches the circle, so there is a single point, (5, 0).
    assertArrayEquals(new Point[] {new Point(5, 0)}, c.intersectionsAtX(5));
    Point[] onLine = c.intersectionsWithLine(new LineEquation(1, -1, 0));
    // 5/√2 ≈ 3.5355 is the coordinate where a 45° diagonal through the centre meets radius 5; the
    // first point is the one with negative x.
    double h = 5 / Math.sqrt(2);
    assertEquals(-h, onLine[0].x, 1e-9);
    assertEquals(h, onLine[1].y, 1e-9);

    // Through (0,0), (2,0) and (0,2), the perpendicular bisectors x = 1 and y = 1 meet at (1,1),
    // so the radius is √2.
    Circle three = new Circle(new Point(0, 0), new Point(2, 0), new Point(0, 2));
    assertEquals(new Point(1, 1), three.center);
    assertEquals(Math.sqrt(2), three.radius, 1e-12);
    // Collinear points have no circle through them and must raise IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> new Circle(new Point(0, 0), new Point(1, 1), new Point(2, 2)));
    // A chord from (0,0) to (6,0) with radius 5 puts the centre at x = 3 and sqrt(25 − 9) = 4 off
    // the chord; either side fits, hence the abs.
    Circle chord = new Circle(new Point(0, 0), new Point(6, 0), 5);
    assertEquals(3, chord.center.x, 1e-9);
    assertEquals(4, Math.abs(chord.center.y), 1e-9);

    // The asserted count matches the two points where radius 5 crosses the rectangle's sides on
    // the axes, (5, 0) and (0, 5).
    Point[] inRect = c.intersectionsInRect(new Point(0, 0), new CoreYDimension(10, 10));
    assertEquals(2, inRect.length);
  }

  @Test
  void anglesAreNormalised() {
    // −π/2 + 2π = 1.5π.
    assertEquals(1.5 * Math.PI, AngleUtil.normalizeAngle(-Math.PI / 2), 1e-12);
    // 1.5π + π = 2.5π, which wraps to 0.5π.
    assertEquals(0.5 * Math.PI, AngleUtil.addAngles(1.5 * Math.PI, Math.PI), 1e-12);
  }

  @Test
  void convexHullDropsInnerAndInLinePoints() {
    // Seven points: (0,0) appears twice, (0.5,0.5) lies inside and (0.5,0) lies on the bottom
    // edge.
    CoreYList points = new CoreYList(new Object[] {new Point(1, 1), new Point(0, 0),
        new Point(0.5, 0.5), new Point(1, 0), new Point(0, 1), new Point(0.5, 0), new Point(0, 0)});
    CoreYList hull = HullUtil.convexHull(points);
    // The hull starts at (0,0) and goes counter-clockwise, keeping only the four corners.
    assertEquals(Arrays.asList(new Point(0, 0), new Point(1, 0), new Point(1, 1), new Point(0, 1)),
        new ArrayList(hull));
    // The input list is left untouched and still holds seven points.
    assertEquals(7, points.size());
    CoreYList line = HullUtil.convexHull(new CoreYList(new Object[] {new Point(0, 0),
        new Point(1, 1), new Point(2, 2)}));
    // For collinear input only the two end points remain.
    assertEquals(Arrays.asList(new Point(0, 0), new Point(2, 2)), new ArrayList(line));
  }

  @Test
  void treeNodeKeepsSortedEdgeListsAndRemovesFromBoth() {
    TreeNode2 node = new TreeNode2(5, false);
    Edge2 a = new Edge2(1, 7);
    Edge2 b = new Edge2(3, 9);
    Edge2 only = new Edge2(4, 6);
    node.getLeftEdges().add(b);
    node.getLeftEdges().add(a);
    node.getRightEdges().add(a);
    node.getRightEdges().add(b);
    node.getLeftEdges().add(only);
    // The left list ends up as a, b, only whatever order they were added in; the right list holds
    // b before a, the reverse for the same two edges.
    assertEquals(Arrays.asList(a, b, only), node.getLeftEdges());
    assertEquals(Arrays.asList(b, a), node.getRightEdges());
    assertTrue(node.containsInBoth(a));
    assertFalse(node.containsInBoth(only));
    assertTrue(node.removeEdge(a));
    // removeEdge returns true only for an edge in both lists, yet still takes "only" out of the
    // left list, which the next assertion shows.
    assertFalse(node.removeEdge(only));
    assertEquals(Arrays.asList(b), node.getLeftEdges());
    // Values print as doubles, and both lists now hold just b.
    assertEquals("SV:  5.0\nIL:  [3.0,9.0]\nIR:  [3.0,9.0]", node.toString());
  }

  @Test
  void chainSegmentsJoinConsecutivePoints() {
    List pts = new ArrayList(Arrays.asList(new Point(0, 0), new Point(1, 0), new Point(1, 1)));
    // skip and skipPair move on by one point here, the same as advance.
    PointCursor cursor = new PointCursor() {
      int i;

      public boolean hasNext() {
        return i < pts.size();
      }

      public Point nextPoint() {
        return (Point) pts.get(i);
      }

      public void advance() {
        i++;
      }

      public void skip() {
        i++;
      }

      public void skipPair() {
        i++;
      }

      public void remove() {
        pts.remove(i);
      }

      public int pointCount() {
        return pts.size();
      }
    };
    ChainSegmentIterator it = new ChainSegmentIterator(cursor);
    // Three points give two segments, n − 1.
    assertEquals(2, it.segmentCount());
    List ends = new ArrayList();
    for (; it.hasNext(); it.advance()) {
      Segment s = it.nextSegment();
      ends.add(Arrays.asList(s.getStart(), s.getEnd()));
    }
    // Each segment starts where the one before it ended.
    assertEquals(Arrays.asList(Arrays.asList(new Point(0, 0), new Point(1, 0)),
        Arrays.asList(new Point(1, 0), new Point(1, 1))), ends);
  }
}
