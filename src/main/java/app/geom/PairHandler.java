package app.geom;

/**
 * Handles a pair of items found to meet; as a {@link PairProcessor} it takes the pairs
 * {@link PairWalker} finds.
 */
public interface PairHandler extends PairProcessor {
  void handlePair(Object first, Object second);

  default void process(Object first, Object second) {
    handlePair(first, second);
  }
}
