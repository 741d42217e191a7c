package app.graph;

/**
 * A cursor over a sequence of elements. "On an element" is asked as ok(), valid(), isValid(),
 * hasNext() or hasCurrent(); current() gives that element; next() moves on and returns the element
 * it left (as an Iterator does); advance() moves on.
 */
public interface PointIterator extends java.util.Iterator {
  boolean ok();

  boolean valid();

  boolean isValid();

  boolean hasNext();

  boolean hasCurrent();

  Object current();

  Object next();

  void advance();

  void prev();

  void toFirst();

  /**
   * Goes back to the first element, as toFirst() does.
   */
  void reset();

  /**
   * Goes back to the first element, as toFirst() does.
   */
  void rewind();

  void toLast();

  int size();
}
