package app.calbetia;

/**
 * Told of each edge by which a search reaches a node.
 */
abstract class EdgeVisitor {
  protected abstract void onEdgeVisited(app.graph.Edge2 e, app.graph.Node2 node);
}
