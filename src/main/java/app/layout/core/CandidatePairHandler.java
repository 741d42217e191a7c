/*
 * Records conflicts for a pair of wrapped elements in the shared ConflictGraphBuilder. A pair
 * matters only when one side has KIND_ANCHOR. That side's label candidate is then tested against
 * the other side according to its kind: a plain node box, a fixed node, another anchored label, or
 * a segment of an edge. Overlaps feed the builder's place, attach, link and segment methods.
 * Target placements are added only when the builder is enabled and the anchor has a target
 * rectangle.
 */
package app.layout.core;

import core.geom.Bounds;
import app.geom.PairHandler;
import app.geom.Placement;
import core.geom.Segment;
import app.graph.Edge2;
import app.graph.Node2;
import app.layout.CoreLabelCandidate;
import app.calbetia.Allocator;

class CandidatePairHandler implements PairHandler {

    private final Allocator ticker;
    private final ConflictGraphBuilder builder;

    public CandidatePairHandler(ConflictGraphBuilder builder) {
        this.builder = builder;
        // The allocator is bound to the builder's layout graph and is flushed at the start of
        // every pair.
        ticker = Allocator.create(builder.layoutGraph);
    }

    public void handlePair(Object first, Object second) {
        final boolean enableRouting = Flags.ENABLED;
        ticker.flush();

        Candidate cand1 = (Candidate) first;
        Candidate cand2 = (Candidate) second;

        Candidate node = null;
        Candidate other = null;

        // If both sides are anchors, the first is taken as the label side. If neither is, node
        // stays null and the pair is ignored.
        if (cand1.getKind() == Candidate.KIND_ANCHOR) {
            node = cand1;
            other = cand2;
        } else if (cand2.getKind() == Candidate.KIND_ANCHOR) {
            node = cand2;
            other = cand1;
        }

        CoreLabelCandidate nodeHandle;

        if (node != null) {
            nodeHandle = node.getItem();
            if (other.getKind() == Candidate.KIND_PLAIN) {
                // Skips an anchor with no payload, and a plain box with the same payload as the
                // anchor, so a label is not counted against its own owner.
                if (node.getPayload() == null ||
                    node.getPayload() == other.getPayload()) {
                    return;
                }
                Bounds boundingBox = other.getBounds();
                Node2 neighbour = (Node2) other.getPayload();
                // Tolerance 0.001 is passed to Placement.overlaps.
                if (Placement.overlaps(nodeHandle.getPlacement(), boundingBox,
                    0.001)) {
                    builder.place(nodeHandle, neighbour, boundingBox);
                    // With Flags.ENABLED false, the pair is finished once the overlap has been
                    // recorded.
                    if (!enableRouting) {
                        return;
                    }
                }
                // Target placement needs both an enabled builder and a target rectangle on the
                // anchor.
                if (!ConflictGraphBuilder.isEnabled(builder) ||
                    node.getTargetRect() == null) {
                    return;
                }
                ConflictGraphBuilder.placeTarget(builder, nodeHandle, node.getTargetRect(),
                    (Node2) other.getPayload(), boundingBox);
                if (!enableRouting) {
                    return;
                }
            }

            if (other.getKind() == Candidate.KIND_FIXED) {
                if (node.getPayload() == null ||
                    node.getPayload() == other.getPayload()) {
                    return;
                }
                builder.attach(nodeHandle, (Node2) other.getPayload(),
                    other.getBounds());
                if (!enableRouting) {
                    return;
                }
            }

            if (other.getKind() == Candidate.KIND_ANCHOR) {
                CoreLabelCandidate otherHandle = other.getItem();

                Node2 nodeComponent = (Node2) builder.labelToNode.get(nodeHandle);
                Node2 neighbour = (Node2) builder.labelToNode.get(otherHandle);

                // The ranks come from EntryCollection.assignIndices, which gives every label of
                // one group the same rank, so two labels of the same group are never linked.
                if (((Integer) builder.nodeOrder.get(nodeComponent)).equals((Integer) builder.nodeOrder
                    .get(neighbour))) {
                    return;
                }

                Edge2 edge = builder.graph.edgeBetween(nodeComponent, neighbour);

                builder.link(nodeHandle, otherHandle, edge);
                // For different ranks the plain link is always made. The weighted link, using the
                // weight stored for the edge between the two nodes, is added only when the
                // payloads differ.
                if (other.getPayload() == node.getPayload()) {
                    return;
                }
                double weight = builder.weights.getDouble(edge);

                ConflictGraphBuilder.linkWeighted(builder, nodeHandle, otherHandle, weight);

                if (!enableRouting) {
                    return;
                }
            }

            // KIND_MOVABLE partners reach this point, with an Edge2 payload and a Segment as
            // provider.
            Edge2 neighbour = (Edge2) other.getPayload();
            Segment boundingBox = (Segment) other.getProvider();

            if (Placement.overlaps(nodeHandle.getPlacement(), boundingBox,
                0.001)) {
                builder.placeOnSegment(nodeHandle, neighbour, boundingBox);
                if (!enableRouting) {
                    return;
                }
            }

            if (ConflictGraphBuilder.isEnabled(builder)) {
                if (other.getPayload() != node.getPayload()) {
                    if (node.getTargetRect() != null) {
                        ConflictGraphBuilder.placeTargetOnSegment(builder, nodeHandle, node.getTargetRect(),
                            boundingBox);
                    }
                }
            }
        }
    }
}
