/*
 * Adds connectivity edges for each component tree bucket. A NodeBucket that is not done is copied
 * into the connector's graph. GraphConnectivity then computes edges that make that graph connected
 * (mode 0) or biconnected (mode 1). Each new edge is recorded in the connector's connection list
 * and in the bucket, and then the bucket is merged back into the graph.
 */
package app.graph.reduce;

import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.calbetia.GraphConnectivity;

// Дополнение графа узла дерева рёбрами связности в заданном режиме
class ConnectionOpener implements app.layout.planar.decomposition.tree.TreeVisitor {
    /**
     * Both fields are overwritten on every visit, so after a traversal they hold only the last
     * bucket visited and its edges.
     */
    NodeBucket current;
    EdgeUpdate pendingConnections;
    public void visit( app.layout.planar.decomposition.tree.TreeNode treeNode) {
        try {
            current = (NodeBucket) treeNode;
            
            if ( current.isDone()) {
                return;
            }
            
            current.copyInto(Connector.graphOf(connector));
            
            try {
                if ( Connector.modeOf(connector) == 0) {
                    pendingConnections = GraphConnectivity
                            .makeConnected(Connector.graphOf(connector));
                } else if ( Connector.modeOf(connector) == 1) {
                    pendingConnections = GraphConnectivity
                            .makeBiconnected(Connector.graphOf(connector));
                } else {
                    // Any other mode fails after copyInto but before mergeInto, so the bucket
                    // stays copied and is never merged back.
                    throw new RuntimeException("Bad connection mode!");
                }
            } catch (RuntimeException e) {
                throw e;
            } finally {}
            
            EdgeCursor ctr = pendingConnections.edges();
            while ( ctr.hasCurrent()) {
                try {
                    Connector.connectionsOf(connector).add(ctr.current());
                    current.addItem(ctr.current());
                    ctr.next();
                } catch (RuntimeException e) {
                    throw e;
                } finally {}
            }
            
            current.mergeInto(Connector.graphOf(connector));
        } catch (RuntimeException e) {
            throw e;
        } finally {}
    }
    
    private final Connector connector;
    private ConnectionOpener(Connector c) {this.connector = c;}
    ConnectionOpener(Connector c, OpenerAccess access) {this(c);}
}
