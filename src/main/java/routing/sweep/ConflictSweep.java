package routing.sweep;

import app.graph.Edge2;
import app.graph.Node2;
import core.geom.ArrowStyle;
import core.geom.Bounds;
import core.geom.Point;
import core.geom.Segment;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The state of a conflict sweep over edge routes: each edge's route segments and conflict figures,
 * the ends blocked so far, and the segments fixed at edge ends.
 */
class ConflictSweep {
  final double tolerance;
  private final Map paths = new HashMap();
  private final Map counts = new HashMap();
  private final Set blocked = new HashSet();
  private final SweepTracker tracker = new SweepTracker();

  ConflictSweep(double tolerance) {
    this.tolerance = tolerance;
  }

  void setPaths(Edge2 edge, Segment[] segments) {
    paths.put(edge, segments);
  }

  /**
   * The route segments of the edge, none when unknown.
   */
  Segment[] getPaths(Edge2 edge) {
    Segment[] s = (Segment[]) paths.get(edge);
    return s != null ? s : new Segment[0];
  }

  ConflictCounts getCounts(Edge2 edge) {
    ConflictCounts c = (ConflictCounts) counts.get(edge);
    if (c == null) {
      counts.put(edge, c = new ConflictCounts());
    }
    return c;
  }

  /**
   * The number of segments of the edge's route.
   */
  int getDegree(Edge2 edge) {
    return getPaths(edge).length;
  }

  static SweepTracker getTracker(ConflictSweep s) {
    return s.tracker;
  }

  static boolean isBlockedEnd(ConflictSweep s, EdgeEnd end) {
    return s.blocked.contains(end);
  }

  static void blockEnd(ConflictSweep s, EdgeEnd end) {
    s.blocked.add(end);
    end.getSegment().setBlocked(true);
  }

  /**
   * Two ends can block each other when their segments come within the tolerance.
   */
  static boolean isPairBlockable(ConflictSweep s, EdgeEnd a, EdgeEnd b) {
    return grown(a.getBounds(), s.tolerance).intersects(b.getBounds());
  }

  /**
   * True when a blocked end of an edge at node n overlaps the bounds.
   */
  static boolean isBlockedAt(ConflictSweep s, Node2 n, Bounds b) {
    for (Iterator it = s.blocked.iterator(); it.hasNext(); ) {
      EdgeEnd e = (EdgeEnd) it.next();
      Edge2 edge = e.getEdge();
      if ((edge.getSource() == n || edge.getTarget() == n) && e.getSegment().overlaps(b)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when a blocked end other than end overlaps the bounds.
   */
  static boolean isBlockedBy(ConflictSweep s, Bounds b, EdgeEnd end) {
    for (Iterator it = s.blocked.iterator(); it.hasNext(); ) {
      EdgeEnd e = (EdgeEnd) it.next();
      if (e != end && e.getSegment().overlaps(b)) {
        return true;
      }
    }
    return false;
  }

  /**
   * How many of the edge's two route ends (first and last point) lie in the bounds: 0, 1 or 2.
   */
  static int endpointState(ConflictSweep s, Edge2 edge, Bounds b) {
    Segment[] p = s.getPaths(edge);
    if (p.length == 0) {
      return 0;
    }
    Point first = p[0].getStart();
    Point last = p[p.length - 1].getEnd();
    return (b.contains(first.x, first.y) ? 1 : 0) + (b.contains(last.x, last.y) ? 1 : 0);
  }

  /**
   * True when a blocked end whose segment has the style starts or ends at the point.
   */
  static boolean isPointBlocked(ConflictSweep s, ArrowStyle style, Point p) {
    for (Iterator it = s.blocked.iterator(); it.hasNext(); ) {
      Segment seg = ((EdgeEnd) it.next()).getSegment();
      if (style.equals(seg.getStyle()) && (p.equals(seg.getStart()) || p.equals(seg.getEnd()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when the end is the first segment of a locked edge's route.
   */
  static boolean isSourceLocked(ConflictSweep s, EdgeEnd end) {
    Segment[] p = s.getPaths(end.getEdge());
    return s.getCounts(end.getEdge()).isLocked() && p.length > 0 && p[0] == end.getSegment();
  }

  /**
   * True when the end is the last segment of a locked edge's route.
   */
  static boolean isTargetLocked(ConflictSweep s, EdgeEnd end) {
    Segment[] p = s.getPaths(end.getEdge());
    return s.getCounts(end.getEdge()).isLocked() && p.length > 0
        && p[p.length - 1] == end.getSegment();
  }

  private static Bounds grown(Bounds b, double d) {
    return new Bounds(b.x - d, b.y - d, b.width + 2 * d, b.height + 2 * d);
  }
}
