package app.layout.order.support;

import app.layout.NodeLayout2;

/**
 * A lane of a fixed extent, whatever the side's length: its positions are scaled onto the side.
 */
class ScaledLane extends PlainLane {
    ScaledLane(NodeLayout2 layout, int side, double length, boolean fromEnd) {
        super(layout, side, length, fromEnd);
    }
}
