package routing.sweep;

import core.geom.Bounds;
import core.geom.RuleProvider;
import core.geom.Segment;
import app.graph.Node2;

/**
 * Immutable rule provider pairing a route segment with its node.
 */
class SegmentEnd implements RuleProvider {
    private final Segment segment;
    private final Node2 node;

    /**
     * Constructs a segment end for a route segment and owning node.
     */
    SegmentEnd( Segment segment, Node2 node ) {
        this.segment = segment;
        this.node = node;
    }

    /**
     * Shape and blocked state are read from the segment on each call. Only the references are
     * fixed.
     */
    public Bounds getBounds() {
        return segment.getBounds();
    }

    public boolean isBlocked() {
        return segment.isBlocked();
    }

    public Segment getRoute() {
        return segment;
    }

    public Node2 getNode() {
        return node;
    }
}
