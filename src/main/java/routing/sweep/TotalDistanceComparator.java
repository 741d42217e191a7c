package routing.sweep;

import app.graph.ChainMap;

import java.util.Comparator;

/**
 * Comparator that orders sweep entries by a cumulative per-edge distance map.
 */
class TotalDistanceComparator implements Comparator {
    private final SweepBuilder builder;
    private final ChainMap totalDistances;

    /**
     * Constructs a comparator bound to a sweep builder and distance map.
     */
    TotalDistanceComparator( SweepBuilder builder, ChainMap totalDistances ) {
        this.builder = builder;
        this.totalDistances = totalDistances;
    }

    /**
     * Orders entries by ascending total distance. Ties put non-reversed entries before reversed
     * ones, then larger offsets first.
     */
    public int compare( Object a, Object b ) {
        SweepEntry na = (SweepEntry)a;
        SweepEntry nb = (SweepEntry)b;
        int v1 = Geometry.compare(
                    totalDistances.getDouble( na.getEdge() ),
                    totalDistances.getDouble( nb.getEdge() ) );
        if ( v1 != 0 ) {
            return v1;
        } else if ( na.isReversed() != nb.isReversed() ) {
            return nb.isReversed() ? -1 : 1;
        } else {
            return -Geometry.compare( na.getOffset(), nb.getOffset() );
        }
    }
}
