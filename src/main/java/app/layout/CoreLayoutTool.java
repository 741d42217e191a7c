package app.layout;

import app.geom.CoreYPoint;
import app.graph.CoreYList;
import app.graph.Edge2;
import core.geom.ArrowStyle;

/**
 * Helpers that act on a laid-out graph.
 */
public class CoreLayoutTool {
  /**
   * Moves the ends of the edge's route onto the borders of its end nodes, where the first and the
   * last segment of the route leave the node boxes (the ends are aimed from the node centres). With
   * dropInner, bends inside an end node's box are dropped first.
   */
  public static void adjust(CoreLayoutGraph graph, Edge2 edge, boolean dropInner) {
    NodeLayout2 s = graph.getNodeLayout(edge.source());
    NodeLayout2 t = graph.getNodeLayout(edge.target());
    CoreYList bends = new CoreYList(graph.getEdgeLayout(edge).points);
    if (dropInner) {
      for (java.util.Iterator it = new java.util.ArrayList(bends).iterator(); it.hasNext(); ) {
        ArrowStyle p = (ArrowStyle) it.next();
        if (inside(s, p) || inside(t, p)) {
          bends.remove(p);
        }
      }
      graph.setPoints(edge, bends);
    }
    double scx = s.x + s.width / 2;
    double scy = s.y + s.height / 2;
    double tcx = t.x + t.width / 2;
    double tcy = t.y + t.height / 2;
    ArrowStyle first = bends.isEmpty() ? new ArrowStyle(tcx, tcy) : (ArrowStyle) bends.first();
    ArrowStyle last = bends.isEmpty() ? new ArrowStyle(scx, scy) : (ArrowStyle) bends.last();
    graph.setSourcePointRel(edge, border(s, first));
    graph.setTargetPointRel(edge, border(t, last));
  }

  private static boolean inside(NodeLayout2 l, ArrowStyle p) {
    return p.x > l.x && p.x < l.x + l.width && p.y > l.y && p.y < l.y + l.height;
  }

  /**
   * Where the ray from the box centre towards p leaves the box, relative to the centre.
   */
  private static CoreYPoint border(NodeLayout2 l, ArrowStyle p) {
    double dx = p.x - (l.x + l.width / 2);
    double dy = p.y - (l.y + l.height / 2);
    if (dx == 0 && dy == 0) {
      return new CoreYPoint(0, 0);
    }
    double fx = dx == 0 ? Double.POSITIVE_INFINITY : (l.width / 2) / Math.abs(dx);
    double fy = dy == 0 ? Double.POSITIVE_INFINITY : (l.height / 2) / Math.abs(dy);
    double f = Math.min(1, Math.min(fx, fy));
    return new CoreYPoint(dx * f, dy * f);
  }
}
