package routing.sweep;

import app.graph.EdgeUpdate;
import app.layout.CoreLayoutGraph;

/**
 * Provides a sorted copy of a given edge set.
 */
class SortedEdgeProvider {
    CoreLayoutGraph space;
    SweepFlags options;
    private EdgeUpdate items;

    /**
     * Creates a provider for a sorted edge update.
     */
    public SortedEdgeProvider( CoreLayoutGraph space, EdgeUpdate items, SweepFlags options ) {
        this.space = space;
        this.options = options;
        this.items = items;
    }

    /**
     * Returns a sorted copy of the stored edge update.
     */
    public EdgeUpdate sortedCopy() {
        // Sorts a new EdgeUpdate built from items with a fresh comparator on every call.
        SortComparator comparator = new SortComparator( space, options );
        EdgeUpdate update = new EdgeUpdate( items );
        update.sort( comparator );

        return update;
    }
}
