package routing.sweep;

import core.geom.Segment;

import java.util.Comparator;

/**
 * Comparator that orders segments by descending length.
 */
class DescendingDistanceComparator implements Comparator {
    private final SweepBuilder builder;

    /**
     * Constructs a descending distance comparator for the given builder.
     */
    DescendingDistanceComparator( SweepBuilder builder ) {
        this.builder = builder;
    }

    public int compare( Object a, Object b ) {
        // Negation puts longer segments first: lengths 2 and 5 sort as 5, 2.
        return -Geometry.compare( (( Segment )a).getLength(), (( Segment )b).getLength() );
    }
}
