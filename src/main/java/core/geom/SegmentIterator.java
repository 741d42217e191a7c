package core.geom;

/**
 * A cursor over the segments of a path.
 */
public interface SegmentIterator {
  boolean hasNext();

  void advance();

  void remove();

  void skip();

  void skipPair();

  Object next();

  Segment nextSegment();

  int segmentCount();
}
