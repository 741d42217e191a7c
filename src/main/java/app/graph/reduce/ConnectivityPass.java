/*
 * Prepares a graph for partitioning. Self-loops are hidden first, and then every edge after the
 * first between the same pair of nodes; each hidden edge is recorded in visited. run then builds a
 * Partitioner and applies the stage to a fresh LayoutState. It copies the mark and data of each
 * marked edge into the pass context and finally appends the stage's removed edges to visited.
 */
package app.graph.reduce;

import app.graph.ChainMap;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.layout.core.LayoutStageBase;
import app.layout.core.LayoutState;

/**
 * Обработка графа перед разбиением: удаление петель
 * и параллельных рёбер.
 * 
 */
public class ConnectivityPass extends LayoutStageBase implements VisitStage {
    private EdgeUpdate visited = new EdgeUpdate();
    private Graph2 graph;
    
    public EdgeUpdate getVisited() {
        return visited;
    }
    
    public void run(PassContext ctx) {
        this.graph = ctx.getGraph();
        LayoutState layout = new LayoutState(this.graph);
        layout.setLabelStage(ctx.getOptions().getLabelStage());
        
        // visited is cleared first so it holds only the edges hidden or removed during this run.
        visited.clear();
        
        // Удаление петель и параллельных рёбер
        removeIsolated();
        mergeDuplicates();
        
        this.partitioner = new Partitioner(ctx.getGraph(), ctx.getLayout());
        
        apply(layout);
        
        EdgeCursor ato = graph.edges();
        while ( ato.hasCurrent()) {
            Edge2 ed = ato.current();
            if ( layout.isMarked(ed)) {
                ctx.mark(ed, true);
                // The layout-side mark is reset once it has been copied to the context, and the
                // layout is disposed at the end of run.
                layout.setMarked(ed, false);
                ctx.assign(ed, layout.getData(ed));
            }
            ato.next();
        }
        
        visited.addAll(getRemovedEdges());
        
        layout.dispose();
    }
    private void removeIsolated() {
        EdgeCursor ato = graph.edges();
        while ( ato.hasCurrent()) {
            Edge2 ed = ato.current();
            if ( ed.isSelfLoop()) {
                visited.addLast(ed);
                graph.hideEdge(ed);
            }
            ato.next();
        }
    }
    /**
     * dm maps each neighbour of the current node to the first edge seen towards it. Example: if
     * edges e1 and e2 both lead to node v, e1 is stored and e2 is hidden and added to visited.
     */
    private void mergeDuplicates() {
        ChainMap dm = graph.createNodeMap();
        
        NodeCursor nca = graph.nodes();
        while ( nca.hasCurrent()) {
            Node2 ed = nca.current();
            EdgeCursor opt = ed.edges();
            
            Edge2 edge = null;
            while ( opt.hasCurrent()) {
                Edge2 dgr = opt.current();
                Node2 end = dgr.opposite(ed);
                edge = (Edge2) dm.get(end);
                
                // The identity check keeps the edge already stored for a neighbour from hiding
                // itself if the cursor yields it again.
                if ( edge != dgr) {
                    if ( edge == null) {
                        dm.set(end, dgr);
                    } else {
                        visited.addLast(dgr);
                        graph.hideEdge(dgr);
                    }
                }
                opt.next();
            }
            
            // Снятие отметок соседних узлов перед следующим узлом
            opt = ed.edges();
            while ( opt.hasCurrent()) {
                edge = opt.current();
                dm.set(edge.opposite(ed), null);
                opt.next();
            }
            nca.next();
        }
        
        graph.disposeNodeMap(dm);
    }
}
