/*
 * Adapts PathIteratorFactory.elementMatches to ObjectFilter: the factory and canvas are fixed at
 * construction, so accept needs only the element being tested.
 */
package app.nodes;

import app.util.ObjectFilter;

/**
 * Keeps the elements that match, which come last.
 */
final class TrailingElementFilter implements ObjectFilter {
  private final PathIteratorFactory factory;
  private final Canvas canvas;

  TrailingElementFilter(PathIteratorFactory factory, Canvas canvas) {
    this.factory = factory;
    this.canvas = canvas;
  }

  public boolean accept(Object o) {
    return PathIteratorFactory.elementMatches(factory, o, canvas);
  }
}
