/*
 * Adapts a Canvas to ObjectFilter, accepting an item exactly when the canvas accepts it as a
 * CanvasItem.
 */
package app.nodes;

import app.util.ObjectFilter;

class GraphEdgeFilter implements ObjectFilter {
   private final Canvas graph;

   GraphEdgeFilter(Canvas graph) {
      this.graph = graph;
   }

   public boolean accept(Object item) {
      return this.graph.accepts((CanvasItem)item);
   }
}
