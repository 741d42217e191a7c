package routing.sweep;

import core.geom.Segment;
import app.util.Comparisons;

import java.util.Comparator;

/**
 * Comparator for ranked items based on the rank values of a level order.
 */
class IndexedPairComparator implements Comparator {
    private final LevelOrder order;

    /**
     * Constructs a comparator bound to a level order instance.
     */
    IndexedPairComparator(LevelOrder order) {
        this.order = order;
    }

    /**
     * A segment whose start x is at or right of its end x reads forwardRanks; any other segment
     * reads reverseRanks. The node's rank must be a valid index into either array.
     */
    public int compare( Object a, Object b ) {
        Segment sa = (( RankedItem )a).getSegment();
        boolean inA = sa.getStart().getX() >= sa.getEnd().getX();
        Segment sb = (( RankedItem )b).getSegment();
        boolean inB = sb.getStart().getX() >= sb.getEnd().getX();
        return
            Comparisons.compareValues(
                inA ? LevelOrder.forwardRanks( order )[ RankedItem.node( ( RankedItem )a ).getRank() ] :
                    LevelOrder.reverseRanks( order )[ RankedItem.node( ( RankedItem )a ).getRank() ],
                inB ? LevelOrder.forwardRanks( order )[ RankedItem.node( ( RankedItem )b ).getRank() ] :
                    LevelOrder.reverseRanks( order )[ RankedItem.node( ( RankedItem )b ).getRank() ] );
    }
}
