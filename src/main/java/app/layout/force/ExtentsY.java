/*
 * Measures along y: it takes the height of a width and height, and files each node under its row,
 * whose span the cell map's heights may grow.
 */
package app.layout.force;

import app.graph.DataMap;
import app.graph.Node2;

/**
 * Extents along y, by row.
 */
class ExtentsY extends Extents {
    ExtentsY( LayoutState state, DataMap cellMap ) {
        super(state, cellMap, state.getConstraints().getRows());
    }

    double along( double width, double height ) {
        return height;
    }

    int bucketOf( Node2 node ) {
        return cellOf(node).row;
    }
}
