/*
 * Supplies a node's successors directly from the graph's own successor cursor.
 */
package app.calbetia;

class SuccessorLister implements SuccessorProvider {
  public app.graph.NodeCursor getSuccessors(app.graph.Node2 n) {
    return n.successors();
  }
}
