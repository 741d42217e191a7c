package app.nodes;

import app.util.ObjectFilter;

/**
 * Keeps the elements that do not match, which come first.
 */
final class LeadingElementFilter implements ObjectFilter {
  private final PathIteratorFactory factory;
  private final Canvas canvas;

  LeadingElementFilter(PathIteratorFactory factory, Canvas canvas) {
    this.factory = factory;
    this.canvas = canvas;
  }

  public boolean accept(Object o) {
    return !PathIteratorFactory.elementMatches(factory, o, canvas);
  }
}
