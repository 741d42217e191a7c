package routing.sweep;

/**
 * The start or end of a covered stretch on the cross axis; endpoints order by position.
 */
class Endpoint implements Comparable {
  final double position;
  final boolean isStart;
  final Object owner;

  Endpoint(double position, boolean isStart, Object owner) {
    this.position = position;
    this.isStart = isStart;
    this.owner = owner;
  }

  public int compareTo(Object o) {
    return Double.compare(position, ((Endpoint) o).position);
  }
}
