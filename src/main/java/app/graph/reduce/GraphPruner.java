/*
 * Yields the graph's edges minus those chosen for removal, using a Sweeper built from the graph
 * and the hierarchy. collectNodes fills result with every edge and lets the sweeper merge parallel
 * edges and reduce edges. It then visits the sweeper's node groups with a ChainListener that is
 * given this pruner, whose toRemove list it can reach through toRemoveOf. Collected edges are
 * swapped for their representatives and removed from result. execute commits the sweeper; compute
 * calls collectNodes and then execute.
 */
package app.graph.reduce;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.graph.Graph2;

// Отбор рёбер графа: рёбра, помеченные при обходе дерева компонент, исключаются из результата
public class GraphPruner {
    private Graph2 graph;
    private app.graph.order.Hierarchy config;
    private Sweeper sorter;
    private EdgeUpdate toRemove;
    private EdgeUpdate result;
    public GraphPruner( Graph2 graph, 
                       app.graph.order.Hierarchy config) {
        this.graph = graph;
        this.config = config;
        this.sorter = new Sweeper( graph, config);
        this.toRemove = new EdgeUpdate();
        this.result = new EdgeUpdate();
    }
    public void execute() {
        sorter.commit();
    }
    public EdgeUpdate getResult() {
        return result;
    }
    public EdgeUpdate getToRemove() {
        return toRemove;
    }
    public static EdgeUpdate compute( 
            Graph2 graph, 
            app.graph.order.Hierarchy config) {
        GraphPruner pruner = new GraphPruner( graph, config);
        pruner.collectNodes();
        pruner.execute();
        return pruner.getResult();
    }
    public void collectNodes() {
        Edge2 ptr = null;
        
        toRemove.clear();
        result.clear();
        
        result.appendAll(graph.edges());
        sorter.mergeParallel();
        sorter.reduceEdges();
        
        processEdges();
        
        EdgeCursor ctr = toRemove.edges();
        ctr.toLast();
        
        while ( ctr.hasCurrent()) {
            Edge2 edge = ctr.current();
            // An edge that has a representative is replaced in toRemove by that representative,
            // which is added at the front of the list.
            ptr = sorter.getRepresentative(edge);
            if ( ptr != null) {
                toRemove.addFirst(ptr);
                toRemove.remove(edge);
            }
            ctr.prev();
        }
        
        // result loses every edge left in toRemove before the sweeper removes its edges.
        result.removeAll(toRemove);
        sorter.removeEdges();
    }
    private void processEdges() {
        // attachAll and detachAll bracket the group traversal, so the sweeper nodes are attached
        // only while the listener runs.
        sorter.attachAll();
        app.graph.order.Traversals.visitGroups( new ChainListener(this, null), sorter.nodes);
        sorter.detachAll();
    }

    static Graph2 graphOf(GraphPruner pruner) {
        return pruner.graph;
    }

    static EdgeUpdate toRemoveOf(GraphPruner pruner) {
        return pruner.toRemove;
    }
}
