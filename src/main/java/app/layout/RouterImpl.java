/*
 * Builds the edge's polyline from the source centre, shifted by an optional port, through the
 * stored bends to the target centre. The route method walks that polyline to find where it leaves
 * the source box. The routeEdges method samples it to place label boxes centred on it or pushed to
 * either side.
 */
package app.layout;

import app.geom.Path;
import app.geom.RouteEdge;
import app.geom.RouteNode;
import app.graph.CoreYList;
import core.geom.ArrowStyle;
import java.util.ArrayList;
import java.util.List;

/**
 * Routes over the edge's path. Mode 1 offers label places beside the edge, right and left of it;
 * mode 0 (labeling mode) only on it. Places are at the path's start, quarters and end.
 */
class RouterImpl implements Router {
  private final byte mode;

  RouterImpl(byte mode) {
    this.mode = mode;
  }

  public Object route(Path path, EdgeLayout2 edgeInfo, NodeLayout2 src, NodeLayout2 tgt) {
    double length = path.length();
    // The step is a thousandth of the length but at least 1e-3, so a zero-length path still ends;
    // length 500 gives step 0.5.
    double step = Math.max(length / 1000, 1e-3);
    double d = 0;
    while (d < length && inside(path.pointAt(d), src)) {
      d += step;
    }
    // The walk can overshoot by up to one step, hence the min; a path lying wholly inside the
    // source gives its full length.
    return new RouteEnd(Math.min(d, length), RouteEnd.ON_EDGE);
  }

  private static boolean inside(ArrowStyle p, NodeLayout2 box) {
    return p.x >= box.x && p.x <= box.x + box.width && p.y >= box.y && p.y <= box.y + box.height;
  }

  public CoreYList routeEdges(CoreEdgeLabelLayout labelInfo, EdgeLayout2 edgeInfo, NodeLayout2 src, NodeLayout2 tgt) {
    Path path = routeWith(null, edgeInfo, src, tgt, null);
    double w = labelInfo.getBox().width;
    double h = labelInfo.getBox().height;
    byte[] sides = mode == 1 ? new byte[]{RouteEnd.RIGHT, RouteEnd.LEFT} : new byte[]{RouteEnd.ON_EDGE};
    CoreYList routes = new CoreYList();
    // Five positions; with two sides in mode 1 that makes ten candidates, otherwise five.
    for (int k = 0; k <= 4; k++) {
      double position = path.length() * k / 4;
      ArrowStyle at = path.pointAt(position);
      ArrowStyle dir = path.directionAt(position);
      for (byte side : sides) {
        // right of the direction (dx, dy) is (-dy, dx) with y growing downwards
        double shift = side == RouteEnd.ON_EDGE ? 0 : (side == RouteEnd.RIGHT ? 1 : -1) * (Math.abs(dir.y) * w + Math.abs(dir.x) * h) / 2;
        // The shift is half the label's extent across the direction: for direction (1, 0) and
        // height 20 it is 10, moving a RIGHT label 10 downwards.
        double cx = at.x - dir.y * shift;
        double cy = at.y + dir.x * shift;
        routes.add(new EdgeRoute(new RouteEdge(cx - w / 2, cy - h / 2), new RouteNode(w, h), new RouteEnd(position, side), labelInfo, false));
      }
    }
    return routes;
  }

  public Path routeWith(RouteNode box, EdgeLayout2 edgeInfo, NodeLayout2 src, NodeLayout2 tgt, Object sourcePort) {
    ArrowStyle port = sourcePort == null ? new ArrowStyle(0, 0) : (ArrowStyle) sourcePort;
    List<ArrowStyle> points = new ArrayList<>();
    points.add(new ArrowStyle(src.x + src.width / 2 + port.x, src.y + src.height / 2 + port.y));
    for (int i = 0; i < edgeInfo.pointCount(); i++) {
      points.add(edgeInfo.getPoint(i));
    }
    points.add(new ArrowStyle(tgt.x + tgt.width / 2, tgt.y + tgt.height / 2));
    return new Path(points);
  }
}
