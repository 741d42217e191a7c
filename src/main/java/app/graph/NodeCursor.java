package app.graph;

/**
 * A cursor over nodes.
 */
public interface NodeCursor extends PointIterator {
  Node2 node();

  /**
   * The same as node().
   */
  Node2 getNode();

  Node2 current();

  Node2 next();

  /**
   * Moves on to the next node, as advance() does.
   */
  default void moveToChild() {
    advance();
  }
}
