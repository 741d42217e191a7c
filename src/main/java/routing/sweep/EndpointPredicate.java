package routing.sweep;

import app.graph.DataMap;
import app.graph.Edge2;
import app.util.Predicate;

/**
 * Predicate that tests whether an edge touches any flagged endpoint.
 */
class EndpointPredicate implements Predicate {
    private final DataMap flags;

    EndpointPredicate(DataMap flags) {
        this.flags = flags;
    }

    /**
     * True when either endpoint is flagged. A self-loop needs its one node flagged.
     */
    public boolean test(Object obj) {
        Edge2 e = (Edge2)obj;
        return flags.getBool(e.getSource()) || flags.getBool(e.getTarget());
    }
}
