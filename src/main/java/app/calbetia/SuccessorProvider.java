package app.calbetia;

/**
 * Gives the successors of a node.
 */
interface SuccessorProvider {
  app.graph.NodeCursor getSuccessors(app.graph.Node2 n);
}
