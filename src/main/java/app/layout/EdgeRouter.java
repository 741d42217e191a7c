package app.layout;

import app.geom.Path;
import app.geom.RouteEdge;
import app.geom.RouteNode;
import app.graph.CoreYList;
import app.graph.Edge2;
import app.graph.HullNode;

/**
 *  A helper class that wraps up the routing implementation and the
 *  associated layout context for routing a single edge.
 */
class EdgeRouter implements Router{
  RouterImpl router;
  LayoutContext context;
  Edge2 edge;

  /**
   *  Initializes the wrapper for a given edge and layout context.
   */
  EdgeRouter(LayoutContext context, Edge2 edge){
    this.edge = edge;
    this.context = context;
    // The routing mode is fixed here: mode 1 outside labeling mode, mode 0 inside it. Later
    // changes to the labeling option do not rebuild the router.
    if(canRoute()){
      router = new RouterImpl((byte) 1);
    } else {
      router = new RouterImpl((byte) 0);
    }
  }

  /**
   * Determines whether the edge can be routed with the
   * specified options, which is the case outside labeling mode.
   * @see app.layout.LayoutOptions#isLabelingMode()
   */
  boolean canRoute(){
    LayoutOptions options = context.getOptions();
    return !options.isLabelingMode();
  }


  public Object route(Path path, EdgeLayout2 edgeInfo, NodeLayout2 src, NodeLayout2 tgt){
    throw new UnsupportedOperationException();
  }

  /**
   * The edge's graph must be a CoreLayoutGraph or the cast fails. The layouts are always looked up
   * in the edge's own graph.
   */
  public Object computeRoute(){
    CoreLayoutGraph graph = (CoreLayoutGraph) edge.getGraph();
    EdgeLayout2 edgeInfo = graph.getEdgeLayout(edge);
    NodeLayout2 src = graph.getNodeLayout(edge.source());
    NodeLayout2 tgt = graph.getNodeLayout(edge.target());
    return router.route(context.getPath(), edgeInfo, src, tgt);
  }

  /**
   * Computes the routes for the given label layout, drops the
   * ones that conflict with the labeling options and appends
   * a route for the edge end itself.
   */
  public CoreYList routeEdges(
      CoreEdgeLabelLayout labelInfo, EdgeLayout2 edgeInfo,
      NodeLayout2 src, NodeLayout2 tgt){

    // The edge end is routed first because its position is the reference for filtering the label
    // routes below.
    RouteEnd sourceEnd = (RouteEnd)router.route(context.getPath(), edgeInfo, src, tgt);
    LayoutOptions options = context.getOptions();
    byte labeling = options.getLabeling();
    CoreYList labelRoutes = router.routeEdges(labelInfo, edgeInfo, src, tgt);

    // Drop the label routes that conflict with the labeling options.
    for(HullNode it = labelRoutes.firstCell(); it != null; it = it.next()){
      EdgeRoute route = (EdgeRoute)it.getValue();
      RouteEnd labelEnd = (RouteEnd)route.getEnd();
      // With labeling 1 only label ends before the edge end survive, and with labeling 2 only
      // those after it. In both modes an end at the same position is dropped.
      if(labeling == 1 && labelEnd.getPosition() >= sourceEnd.getPosition()){
        labelRoutes.removeCell(it);
      } else if(labeling == 2 && labelEnd.getPosition() <= sourceEnd.getPosition()){
        labelRoutes.removeCell(it);
      } else if(!options.isRightSideAllowed() && labelEnd.getSide() == 3){
        labelRoutes.removeCell(it);
      } else if(!options.isLeftSideAllowed() && labelEnd.getSide() == 4){
        labelRoutes.removeCell(it);
      }
    }


    RouteEdge route = new RouteEdge(
        context.getX(), context.getY());
    RouteNode tr = new RouteNode(
        context.getWidth(), context.getHeight());
    // The edge-end route is always appended after filtering, so the returned list holds at least
    // one route.
    EdgeRoute defaultRoute = new EdgeRoute(route, tr, sourceEnd, labelInfo, !canRoute());
    labelRoutes.add(defaultRoute);
    return labelRoutes;
  }

  /**
   * Delegates to the routing implementation.
   */
  public Path routeWith(
      RouteNode box,
      EdgeLayout2 edgeInfo, NodeLayout2 src, NodeLayout2 tgt,
      Object sourcePort){

    return router.routeWith(
        box, edgeInfo, src, tgt, sourcePort);
  }
}
