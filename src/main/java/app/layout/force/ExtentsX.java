/*
 * Measures along x: it takes the width of a width and height, and files each node under its
 * column, whose span the cell map's widths may widen.
 */
package app.layout.force;

import app.graph.DataMap;
import app.graph.Node2;

/**
 * Extents along x, by column.
 */
class ExtentsX extends Extents {
    ExtentsX( LayoutState state, DataMap cellMap ) {
        super(state, cellMap, state.getConstraints().getColumns());
    }

    double along( double width, double height ) {
        return width;
    }

    int bucketOf( Node2 node ) {
        return cellOf(node).column;
    }
}
