package routing.sweep;

import core.geom.Segment;

/**
 * A route segment with the sweep node it belongs to.
 */
class RankedItem {
  private final Segment segment;
  private final SweepNode node;

  RankedItem(Segment segment, SweepNode node) {
    this.segment = segment;
    this.node = node;
  }

  Segment getSegment() {
    return segment;
  }

  static SweepNode node(RankedItem item) {
    return item.node;
  }
}
