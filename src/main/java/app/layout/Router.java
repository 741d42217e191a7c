package app.layout;

import app.geom.Path;
import app.geom.RouteNode;
import app.graph.CoreYList;

/**
 * Routes an edge and the labels along it.
 */
interface Router {
  /**
   * Where the path leaves the source box (a RouteEnd).
   */
  Object route(Path path, EdgeLayout2 edgeInfo, NodeLayout2 src, NodeLayout2 tgt);

  /**
   * The places (EdgeRoute) the label may take along the edge.
   */
  CoreYList routeEdges(CoreEdgeLabelLayout labelInfo, EdgeLayout2 edgeInfo, NodeLayout2 src, NodeLayout2 tgt);

  /**
   * The edge's path from the source port (relative to the source's centre; null for the centre)
   * through its bends to the target's centre.
   */
  Path routeWith(RouteNode box, EdgeLayout2 edgeInfo, NodeLayout2 src, NodeLayout2 tgt, Object sourcePort);
}
