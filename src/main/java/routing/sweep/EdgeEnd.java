package routing.sweep;

import app.graph.Edge2;
import core.geom.Bounds;
import core.geom.RuleProvider;
import core.geom.Segment;

/**
 * A segment of an edge's route met by the conflict sweep, on a level; an attached end may still be
 * moved.
 */
class EdgeEnd implements RuleProvider {
  private final Edge2 edge;
  private final Segment segment;
  private final int level;
  private final boolean attached;

  EdgeEnd(Edge2 edge, Segment segment, int level, boolean attached) {
    this.edge = edge;
    this.segment = segment;
    this.level = level;
    this.attached = attached;
  }

  Edge2 getEdge() {
    return edge;
  }

  Segment getSegment() {
    return segment;
  }

  boolean isAttached() {
    return attached;
  }

  public Bounds getBounds() {
    return segment.getBounds();
  }

  static int levelOf(EdgeEnd e) {
    return e.level;
  }

  static Segment segmentOf(EdgeEnd e) {
    return e.segment;
  }
}
