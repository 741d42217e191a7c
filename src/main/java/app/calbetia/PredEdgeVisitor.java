/*
 * Records each visited edge in the given map, keyed by its src node.
 */
package app.calbetia;

class PredEdgeVisitor extends EdgeVisitor {
  
  PredEdgeVisitor(app.graph.ChainMap pEdgeMap) {
    predEdgeMap = pEdgeMap;
  }

  protected void onEdgeVisited(app.graph.Edge2 e, app.graph.Node2 src) {
    predEdgeMap.set(src, e);
  }

  private final app.graph.ChainMap predEdgeMap;
}
