package app.calbetia;

/**
 * A queue of nodes kept by level.
 */
interface NodeQueue {
  app.graph.Node2 pop();

  void removeAt(app.graph.Node2 node, int level);

  void push(app.graph.Node2 node, int level);

  boolean isEmpty2();

  void clear2();
}
