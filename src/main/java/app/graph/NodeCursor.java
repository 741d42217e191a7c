package app.graph;

/**
 * A cursor over nodes.
 */
public interface NodeCursor extends PointIterator {
  Node2 node();

  Node2 current();

  Node2 next();
}
