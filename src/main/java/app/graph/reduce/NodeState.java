/*
 * Per-node record for the reduce stage: a depth counter, owner, hull, source and target edges, and
 * eight boolean flags. All fields are package-visible and start at their defaults.
 */
package app.graph.reduce;

import app.graph.Edge2;
import app.graph.HullNode;

class NodeState extends app.layout.core.NodeInfo {
    private NodeState() {
    }
    NodeState(StateAccess access) {
        this();
    }
    int depth = 0;
    Object owner;
    HullNode hull;
    Edge2 target;
    Edge2 source;
    boolean forced;
    boolean pinned;
    boolean locked;
    boolean visited;
    boolean flagged;
    boolean marked;
    boolean hidden;
    boolean done;
}
