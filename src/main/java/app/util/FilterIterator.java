/*
 * Pulls elements from the source one at a time until the filter accepts one, then holds it, so
 * hasNext can be called repeatedly without skipping elements.
 */
package app.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the elements of another iterator that the filter accepts.
 */
public class FilterIterator implements Iterator {
  private final Iterator source;
  private final ObjectFilter filter;
  private Object pending;
  private boolean hasPending;

  public FilterIterator(Iterator source, ObjectFilter filter) {
    this.source = source;
    this.filter = filter;
  }

  public boolean hasNext() {
    while (!hasPending && source.hasNext()) {
      Object o = source.next();
      if (filter.accept(o)) {
        pending = o;
        hasPending = true;
      }
    }
    return hasPending;
  }

  public Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    // Clears the held element so that the following hasNext pulls a fresh one from the source, and
    // releases the held reference.
    hasPending = false;
    Object o = pending;
    pending = null;
    return o;
  }
}
