/*
 * For each component tree node it visits that is not marked removed, the Contractor reroutes and
 * absorbs the underlying graph node if the node is not fixed and has incident edges. The node is
 * then unlinked from the contractor's context.
 */
package app.graph.reduce;

import app.graph.EdgeUpdate;
import app.graph.Node2;

class ChangeListener implements app.layout.planar.decomposition.tree.TreeVisitor {
    public void visit(app.layout.planar.decomposition.tree.TreeNode chain) {
        Node2 node = null;
        app.layout.planar.decomposition.tree.ComponentNode structure = (app.layout.planar.decomposition.tree.ComponentNode) chain;
        node = structure.getNode();
        
        if ( structure.isRemoved()) {
            return;
        }
        EdgeUpdate connections = Contractor.contextOf(contractor).incidentOf(node);
        
        if ( !structure.isFixed() && connections.size() != 0) {
            contractor.reroute(node);
            contractor.absorb(node);
        }
        
        // Fixed nodes and nodes without incident edges are unlinked too; only removed ones skip
        // this step.
        Contractor.contextOf(contractor).unlinkNode(node);
    }
    
    private final Contractor contractor;
    private ChangeListener(Contractor c) {this.contractor = c;}
    ChangeListener(Contractor c, ListenerAccess access) {this(c);}
}
