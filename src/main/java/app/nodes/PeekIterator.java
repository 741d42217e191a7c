package app.nodes;

/**
 * A step of a search that can stop midway and go on later.
 */
interface PeekIterator {
  /**
   * Goes on; true once everything is done.
   */
  boolean advance();
}
