package app.nodes;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a first and a second iterator one after the other; backwards the second comes first.
 */
final class CompositeIterator implements Iterator {
  private final Iterator first;
  private final Iterator second;

  CompositeIterator(Iterator leading, Iterator trailing, boolean forward) {
    first = forward ? leading : trailing;
    second = forward ? trailing : leading;
  }

  public boolean hasNext() {
    return first.hasNext() || second.hasNext();
  }

  public Object next() {
    if (first.hasNext()) {
      return first.next();
    }
    if (second.hasNext()) {
      return second.next();
    }
    throw new NoSuchElementException();
  }
}
