package app.util;

/**
 * A seeded source of random numbers: the same seed gives the same sequence.
 */
public class Rng {
  private final java.util.Random random;

  public Rng(long seed) {
    this.random = new java.util.Random(seed);
  }

  public int nextInt() {
    return random.nextInt();
  }

  /**
   * A number from 0 (inclusive) to bound (exclusive).
   */
  public int nextInt(int bound) {
    return random.nextInt(bound);
  }

  public double nextDouble() {
    return random.nextDouble();
  }
}
