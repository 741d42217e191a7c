package routing.sweep;

import app.geom.BiAcceptor;
import app.graph.Graph2;

/**
 * BiAcceptor that links the nodes of paired sweep nodes unless an edge already joins them.
 */
class ClusterMerger implements BiAcceptor {
    private final Graph2 graph;

    /**
     * Constructs a merger for the provided graph.
     */
    ClusterMerger( Graph2 graph ) {
        this.graph = graph;
    }

    public void accept( Object a, Object b ) {
        SweepNode na = ( SweepNode )a;
        SweepNode nb = ( SweepNode )b;
        // The lookup keeps repeated pairs from adding parallel edges between the same two nodes.
        if ( SweepNode.getNode( na ).findEdge( SweepNode.getNode( nb ) ) == null ) {
            graph.addEdge( SweepNode.getNode( na ), SweepNode.getNode( nb ) );
        }
    }
}
