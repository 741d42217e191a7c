package routing.sweep;

/**
 * The order of the nodes of a level, by rank: the value each rank has when the level is read
 * forward and when it is read backward.
 */
class LevelOrder {
  private final int[] forward;
  private final int[] reverse;

  LevelOrder(int[] forward, int[] reverse) {
    this.forward = forward;
    this.reverse = reverse;
  }

  static int[] forwardRanks(LevelOrder o) {
    return o.forward;
  }

  static int[] reverseRanks(LevelOrder o) {
    return o.reverse;
  }
}
