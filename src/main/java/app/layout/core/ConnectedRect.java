/*
 * Segment built from another segment's x and y that also carries the Edge2 it belongs to.
 */
package app.layout.core;

import core.geom.Segment;
import app.graph.Edge2;

class ConnectedRect extends Segment {

    Edge2 item;

    ConnectedRect(Segment rect, Edge2 edge) {
        super(rect.getX(), rect.getY());
        this.item = edge;
    }

    Edge2 getDatum() {
        return item;
    }
}
