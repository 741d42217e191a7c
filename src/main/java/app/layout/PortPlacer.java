package app.layout;

import app.graph.Edge2;
import app.graph.Node2;
import core.geom.ArrowStyle;

/**
 * Makes the port of an edge end: the point, relative to the node's centre, where the line between
 * the two node centres crosses the node's border; or the centre itself.
 */
class PortPlacer {
  ArrowStyle createPort(CoreLayoutGraph graph, Edge2 edge, boolean atTarget, boolean centred) {
    Node2 node = atTarget ? edge.target() : edge.source();
    Node2 other = atTarget ? edge.source() : edge.target();
    NodeLayout2 box = graph.getNodeLayout(node);
    NodeLayout2 far = graph.getNodeLayout(other);
    double dx = far.x + far.width / 2 - (box.x + box.width / 2);
    double dy = far.y + far.height / 2 - (box.y + box.height / 2);
    if (centred || (dx == 0 && dy == 0)) {
      return new ArrowStyle(0, 0);
    }
    double t = Math.min(dx == 0 ? Double.MAX_VALUE : box.width / 2 / Math.abs(dx),
                        dy == 0 ? Double.MAX_VALUE : box.height / 2 / Math.abs(dy));
    return new ArrowStyle(dx * t, dy * t);
  }
}
