package routing.sweep;

/**
 * A stretch of the cross axis starting at low that has been free since position high on the sweep
 * axis. Intervals order by low.
 */
class Interval implements Comparable {
  final double low;
  final double high;
  final Object owner;

  Interval(double low, double high, Object owner) {
    this.low = low;
    this.high = high;
    this.owner = owner;
  }

  public int compareTo(Object o) {
    return Double.compare(low, ((Interval) o).low);
  }
}
