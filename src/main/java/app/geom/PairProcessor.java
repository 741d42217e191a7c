package app.geom;

/**
 * Handles a pair of items.
 */
public interface PairProcessor {
  void process(Object first, Object second);
}
