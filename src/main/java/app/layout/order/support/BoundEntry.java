package app.layout.order.support;

import app.graph.Node2;

/**
 * A bound that an edge sets on a node's left or right side, at a position.
 */
class BoundEntry {
    private final Node2 owner;
    private final boolean right;
    private final double position;
    private final Object task;

    BoundEntry(Node2 owner, boolean right, double position, Object task) {
        this.owner = owner;
        this.right = right;
        this.position = position;
        this.task = task;
    }

    boolean isRight() {
        return this.right;
    }

    double position() {
        return this.position;
    }
}
