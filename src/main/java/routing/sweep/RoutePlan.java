package routing.sweep;

/**
 * A planned route of an edge: its segments in order.
 */
class RoutePlan {
  final core.geom.Segment[] segments;

  RoutePlan(core.geom.Segment[] segments) {
    this.segments = segments;
  }
}
