/*
 * Collects nodes, edges and groups of label steps for a ConflictGraphBuilder, then writes them
 * into that builder. assignIndices stores a rank in the builder's nodeOrder for the node of every
 * label child; the rank is the group's position in insertion order. applyChanges empties the
 * builder's graph and refills it with the collected nodes, then the collected edges.
 */
package app.layout.core;

import app.graph.CoreYList;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.PointIterator;
import app.layout.CoreLabelCandidate;

class EntryCollection {

    private NodeList nodes;
    private EdgeUpdate edges;
    private CoreYList groups;
    private final ConflictGraphBuilder builder;

    /**
     * The builder is shared: its labelToNode and nodeOrder maps and its graph are read and changed
     * here.
     */
    public EntryCollection(ConflictGraphBuilder builder) {
        this.builder = builder;
        nodes = new NodeList();
        edges = new EdgeUpdate();
        groups = new CoreYList();
    }

    public void addNode(Node2 node) {
        nodes.add(node);
    }

    public void addEdge(Edge2 edge) {
        edges.add(edge);
    }

    public void addGroup(LayoutStep step) {
        groups.add(step);
    }

    public String toString() {
        boolean enabled = Flags.ENABLED;
        LayoutStep[] grp = getGroups();

        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < grp.length; ++i) {
            buf.append(grp[i].toString() + "\n");
            if (enabled) {
                break;
            }
        }
        return buf.toString();
    }

    /**
     * Groups are copied in insertion order into an array sized to the group count.
     */
    public LayoutStep[] getGroups() {
        boolean enabled = Flags.ENABLED;
        LayoutStep[] array = new LayoutStep[groups.size()];
        int i = 0;
        for (PointIterator cursor = groups.cursor(); cursor.valid(); cursor.next()) {
            array[i++] = (LayoutStep) cursor.current();
            if (enabled) {
                break;
            }
        }
        return array;
    }

    public void assignIndices() {
        boolean enabled = Flags.ENABLED;
        // k is the group's position, so every child of the first group gets rank 0, every child of
        // the second gets rank 1, and so on. CandidatePairHandler skips anchor pairs whose nodes
        // share a rank.
        int k = 0;
        PointIterator cursor = groups.cursor();

        do {
            if (!cursor.valid()) {
                break;
            }
            LayoutStep step = (LayoutStep) cursor.current();
            PointIterator childCursor = step.getChildren().cursor();
            do {
                if (!childCursor.valid()) {
                    break;
                }
                CoreLabelCandidate nlabel = (CoreLabelCandidate) childCursor.current();
                // Children are label candidates, mapped back to their node through labelToNode.
                Node2 node = (Node2) builder.labelToNode.get(nlabel);

                builder.nodeOrder.setRank(node, k);
                childCursor.next();
                if (enabled) {
                    break;
                }
                if (enabled) {
                    break;
                }
            }
            while (!enabled);
            k++;
            cursor.next();
            if (enabled) {
                break;
            }
        }
        while (!enabled);
    }

    public void applyChanges() {
        boolean enabled = Flags.ENABLED;
        NodeCursor nc = builder.graph.nodes();

        // Current nodes are removed first so that only the collected elements remain afterwards.
        do {
            if (!nc.valid()) {
                break;
            }
            builder.graph.removeNode(nc.node());
            nc.next();
            if (enabled) {
                break;
            }
            if (enabled) {
                break;
            }
        }
        while (!enabled);
        // Nodes are inserted before edges so each edge's endpoints are already present.
        nc = nodes.nodes();
        do {
            if (!nc.valid()) {
                break;
            }
            builder.graph.addNode(nc.node());
            nc.next();
            if (enabled) {
                break;
            }
            if (enabled) {
                break;
            }
        }
        while (!enabled);
        EdgeCursor ec = edges.edges();
        do {
            if (!ec.valid()) {
                break;
            }
            builder.graph.addEdge(ec.edge());
            ec.next();
            if (enabled) {
                break;
            }
        }
        while (!enabled);
    }
}
