package routing.sweep;

/**
 * Options of a sweep. The static ACTIVE switch, read by the sweep loops, starts at 0 (off).
 */
class SweepFlags {
  static int ACTIVE;

  /**
   * Sort edges by descending length instead of ascending.
   */
  final boolean descending;

  SweepFlags(boolean descending) {
    this.descending = descending;
  }
}
