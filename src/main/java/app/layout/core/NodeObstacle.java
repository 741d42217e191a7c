package app.layout.core;

import app.graph.Node2;
import core.geom.Bounds;
import core.geom.RuleProvider;

/**
 * A node's box as an obstacle for labels.
 */
class NodeObstacle implements RuleProvider {
    final Node2 node;
    private final Bounds bounds;

    NodeObstacle(Node2 node, Bounds bounds) {
        this.node = node;
        this.bounds = bounds;
    }

    public Bounds getBounds() {
        return bounds;
    }
}
