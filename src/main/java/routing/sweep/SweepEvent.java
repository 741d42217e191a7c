package routing.sweep;

/**
 * A sweep event at a position on the sweep axis. An open event starts an obstacle spanning
 * [low, end] on the cross axis; its close event, made with the open one as partner, ends it.
 * Events order by position, opens before closes at equal positions.
 */
class SweepEvent implements Comparable {
  private final double position;
  private final double low;
  private final double end;
  private final SweepEvent partner;
  final Object owner;

  SweepEvent(double position, double low, double end, Object owner) {
    this.position = position;
    this.low = low;
    this.end = end;
    this.partner = null;
    this.owner = owner;
  }

  SweepEvent(double position, SweepEvent open, Object owner) {
    this.position = position;
    this.low = open.low;
    this.end = open.end;
    this.partner = open;
    this.owner = owner;
  }

  static double getLow(SweepEvent e) {
    return e.low;
  }

  /**
   * The event's position on the sweep axis.
   */
  static double getHigh(SweepEvent e) {
    return e.position;
  }

  /**
   * The upper end of the span on the cross axis.
   */
  static double getEnd(SweepEvent e) {
    return e.end;
  }

  static SweepEvent getPartner(SweepEvent e) {
    return e.partner;
  }

  static boolean isOpen(SweepEvent e) {
    return e.partner == null;
  }

  public int compareTo(Object o) {
    SweepEvent e = (SweepEvent) o;
    if (position != e.position) {
      return position < e.position ? -1 : 1;
    }
    return Boolean.compare(!isOpen(this), !isOpen(e));
  }
}
