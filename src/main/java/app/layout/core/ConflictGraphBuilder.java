package app.layout.core;

import app.geom.Placement;
import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.Node2;
import app.layout.CoreLabelCandidate;
import app.layout.CoreLayoutGraph;
import app.util.Maps;
import core.geom.Bounds;
import core.geom.Segment;
import java.util.HashMap;

/**
 * Builds the conflicts of label candidates: each candidate is a node of the conflict graph, two
 * candidates that overlap are joined by an edge, and every conflict adds to a candidate's penalty
 * (one for each node, fixed label or edge it covers, the weight for a weighted link).
 */
class ConflictGraphBuilder {
    /**
     * Place of each group of labels; labels of one group are not linked.
     */
    static final class NodeOrder extends HashMap<Object, Integer> {
        void setRank(Node2 node, int rank) {
            put(node, rank);
        }
    }

    final CoreLayoutGraph layoutGraph;
    final ConflictGraph graph = new ConflictGraph();
    final DataMap labelToNode = Maps.createNodeMap();
    final NodeOrder nodeOrder = new NodeOrder();
    final DataMap weights = Maps.createEdgeMap();
    private final DataMap penalties = Maps.createNodeMap();
    private final boolean targetChecks;

    /**
     * With target checks, a candidate's target rectangle is also tested against obstacles.
     */
    ConflictGraphBuilder(CoreLayoutGraph layoutGraph, boolean targetChecks) {
        this.layoutGraph = layoutGraph;
        this.targetChecks = targetChecks;
    }

    /**
     * Gives the candidate its node in the conflict graph.
     */
    Node2 add(CoreLabelCandidate candidate) {
        Node2 node = graph.createNode();
        labelToNode.set(candidate, node);
        return node;
    }

    double penaltyOf(CoreLabelCandidate candidate) {
        return penalties.getDouble(candidate);
    }

    private void penalize(CoreLabelCandidate candidate, double amount) {
        penalties.setDouble(candidate, penalties.getDouble(candidate) + amount);
    }

    static boolean isEnabled(ConflictGraphBuilder builder) {
        return builder.targetChecks;
    }

    /**
     * The candidate covers the node's box.
     */
    void place(CoreLabelCandidate candidate, Node2 node, Bounds box) {
        penalize(candidate, 1);
    }

    static void placeTarget(ConflictGraphBuilder builder, CoreLabelCandidate candidate, Placement target, Node2 node, Bounds box) {
        if (Placement.overlaps(target, box, 0.001)) {
            builder.penalize(candidate, 1);
        }
    }

    /**
     * The candidate covers a fixed label of the node.
     */
    void attach(CoreLabelCandidate candidate, Node2 node, Bounds box) {
        penalize(candidate, 1);
    }

    /**
     * The two candidates overlap: their nodes are joined, once, and the edge counts the overlaps.
     */
    void link(CoreLabelCandidate first, CoreLabelCandidate second, Edge2 edge) {
        if (edge == null) {
            edge = graph.createEdge((Node2) labelToNode.get(first), (Node2) labelToNode.get(second));
        }
        weights.setDouble(edge, weights.getDouble(edge) + 1);
    }

    static void linkWeighted(ConflictGraphBuilder builder, CoreLabelCandidate first, CoreLabelCandidate second, double weight) {
        builder.penalize(first, weight);
        builder.penalize(second, weight);
    }

    /**
     * The candidate covers a segment of the edge.
     */
    void placeOnSegment(CoreLabelCandidate candidate, Edge2 edge, Segment segment) {
        penalize(candidate, 1);
    }

    static void placeTargetOnSegment(ConflictGraphBuilder builder, CoreLabelCandidate candidate, Placement target, Segment segment) {
        if (Placement.overlaps(target, segment, 0.001)) {
            builder.penalize(candidate, 1);
        }
    }
}
