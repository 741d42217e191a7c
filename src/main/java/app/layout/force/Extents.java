package app.layout.force;

import app.graph.DataMap;
import app.graph.Node2;
import app.layout.CoreLayoutGraph;
import app.layout.NodeLayout2;
import core.geom.CoreYDimension;

/**
 * Where the nodes stand along one direction: each node's span (bucket) and its low and high
 * coordinate. A node the cell map gives a size to is taken at that size about its centre, and
 * its span's alternative size grows to hold it.
 */
abstract class Extents {
    private final LayoutState state;
    private final DataMap cellMap;

    Extents( LayoutState state, DataMap cellMap, Span[] spans ) {
        this.state = state;
        this.cellMap = cellMap;
        if ( cellMap != null ) {
            for ( app.graph.NodeCursor c = state.getGraph().nodes(); c.ok(); c.advance() ) {
                CoreYDimension d = (CoreYDimension) cellMap.get(c.node());
                if ( d != null && state.getConstraints().cellOf(c.node()) != null ) {
                    Span s = spans[bucketOf(c.node())];
                    s.setAltSize(Math.max(s.altSize(), along(d.getWidth(), d.getHeight())));
                }
            }
        }
    }

    /**
     * Of a width and a height, the one along this direction.
     */
    abstract double along( double width, double height );

    abstract int bucketOf( Node2 node );

    double low( Node2 node ) {
        return centre(node) - extent(node) / 2;
    }

    double high( Node2 node ) {
        return centre(node) + extent(node) / 2;
    }

    private double centre( Node2 node ) {
        NodeLayout2 l = state.getGraph().getNodeLayout(node);
        return along(l.getX() + l.getWidth() / 2, l.getY() + l.getHeight() / 2);
    }

    private double extent( Node2 node ) {
        CoreYDimension d = cellMap == null ? null : (CoreYDimension) cellMap.get(node);
        NodeLayout2 l = state.getGraph().getNodeLayout(node);
        return d != null ? along(d.getWidth(), d.getHeight()) : along(l.getWidth(), l.getHeight());
    }

    CellBox cellOf( Node2 node ) {
        return state.getConstraints().cellOf(node);
    }
}
