/*
 * Marks label candidates that overlap a node obstacle. Each pair needs one label candidate and one
 * NodeObstacle, in either order. The candidate's placement is tested against the node box shrunk
 * slightly, and on overlap the candidate is set true in the sink. A label lying fully inside the
 * node is exempt when the node is reached on the router's neighbour chain, starting from the
 * label's own node or, for edge labels, from the edge's source or target. Flagged node labels are
 * never marked.
 */
package app.layout.core;

import core.geom.Bounds;
import app.geom.PairHandler;
import app.geom.Placement;
import app.graph.Edge2;
import app.graph.Node2;
import app.graph.ResultSink;
import app.layout.CoreEdgeLabelCandidate;
import app.layout.CoreEdgeLabelLayout;
import app.layout.CoreLabelCandidate;
import app.layout.CoreLayoutGraph;
import app.layout.CoreNodeLabelCandidate;
import app.layout.CoreNodeLabelLayout;
import app.layout.NodeLayout;
import app.layout.wrap.LayoutHelper;
import app.calbetia.Allocator;

class ObstacleChecker implements PairHandler {

    /**
     * The countdown starts at 20 and flushes when it reads 0 before the decrement, so the first
     * flush comes on the 21st pair and then every 21 pairs after that.
     */
    private static final int RESET_INTERVAL = 20;

    private final ResultSink sink;
    private final Allocator ticker;
    private int countdown = RESET_INTERVAL;
    LayoutHelper router;
    CoreLayoutGraph layout;

    public ObstacleChecker(CoreLayoutGraph layout, LayoutHelper router,
            ResultSink sink) {
        this.router = router;
        this.layout = layout;
        this.sink = sink;
        this.ticker = Allocator.create(layout);
    }

    public void handlePair(Object first, Object second) {
        Node2 node = null;
        CoreLabelCandidate handle = null;

        if (countdown-- == 0) {
            ticker.flush();
            countdown = RESET_INTERVAL;
        }

        // If both arguments are label candidates, the second wins. A pair without a node obstacle
        // is ignored.
        if (first instanceof CoreLabelCandidate) {
            handle = (CoreLabelCandidate) first;
        } else if (first instanceof NodeObstacle) {
            node = ((NodeObstacle) first).node;
        }

        if (second instanceof CoreLabelCandidate) {
            handle = (CoreLabelCandidate) second;
        } else if (second instanceof NodeObstacle) {
            node = ((NodeObstacle) second).node;
        }

        if (handle == null) {
            return;
        }
        if (node == null) {
            return;
        }

        final double margin = 0.001;

        // Shrinking by the margin on each side stops labels that merely touch the border from
        // counting. For example, a node at (10, 20) of size 30 by 40 gives (10.001, 20.001,
        // 29.998, 39.998). Sizes below 0.002 clamp to 0.
        Bounds bounds = new Bounds(layout.getX(node) + margin,
            layout.getY(node) + margin,
            Math.max(0.0, layout.getWidth(node) - margin * 2),
            Math.max(0.0, layout.getHeight(node) - margin * 2));

        if (!Placement.overlaps(handle.getPlacement(), bounds, 0.0)) {
            return;
        }

        if (handle instanceof CoreNodeLabelCandidate) {
            CoreNodeLabelCandidate nodeHandle;
            
            nodeHandle = (CoreNodeLabelCandidate) handle;
            if (nodeHandle.isFlagged()) {
                return;
            }

            // Without a router, or for a node the router has not laid out, any overlap marks the
            // label.
            if (router == null || !router.isLaidOut(node)) {
                sink.setBool(handle, true);
                return;
            }

            NodeLayout bnd;
            Bounds labelBounds;
            Node2 neighbour;

            bnd = layout.getLayout(node);
            labelBounds = nodeHandle.getBounds();
            // The chain starts at the label's own node, so a label placed inside its own node is
            // exempt.
            neighbour = layout
                .nodeOf((CoreNodeLabelLayout) nodeHandle.getItem());

            while (neighbour != null) {
                if (neighbour == node) {
                    // Containment is inclusive, so the label's sides may coincide with the node's
                    // borders.
                    if (bnd.x() <= labelBounds.x() &&
                        bnd.y() <= labelBounds.y() &&
                        bnd.x() + bnd.width() >= labelBounds.x() +
                        labelBounds.getWidth() &&
                        bnd.y() + bnd.height() >= labelBounds.y() +
                        labelBounds.getHeight()) {
                        // label inside node bounds, ignore
                        return;
                    }
                }
                neighbour = router.nextNeighbour(neighbour);
            }
            sink.setBool(handle, true);

            return;
        } else if (handle instanceof CoreEdgeLabelCandidate && router != null &&
                   router.isLaidOut(node)) {
            NodeLayout bnd;
            Edge2 edge;
            Node2 neighbour;
            Bounds labelBounds;
            CoreEdgeLabelCandidate edgeHandle;

            edgeHandle = (CoreEdgeLabelCandidate) handle;
            edge = layout.edgeOf((CoreEdgeLabelLayout) edgeHandle.getItem());
            bnd = layout.getLayout(node);
            labelBounds = edgeHandle.getBounds();

            // Unlike the node label case, the walk starts at the source's neighbour rather than
            // the source itself. The target's chain is walked the same way next.
            neighbour = router.nextNeighbour(edge.source());
            while (neighbour != null) {
                if (neighbour == node) {
                    if (bnd.x() <= labelBounds.x() &&
                        bnd.y() <= labelBounds.y() &&
                        bnd.x() + bnd.width() >= labelBounds.x() +
                        labelBounds.getWidth() &&
                        bnd.y() + bnd.height() >= labelBounds.y() +
                        labelBounds.getHeight()) {
                        // label inside node bounds, ignore
                        return;
                    }
                }
                neighbour = router.nextNeighbour(neighbour);
            }

            neighbour = router.nextNeighbour(edge.target());
            while (neighbour != null) {
                if (neighbour == node) {
                    if (bnd.x() <= labelBounds.x() &&
                        bnd.y() <= labelBounds.y() &&
                        bnd.x() + bnd.width() >= labelBounds.x() +
                        labelBounds.getWidth() &&
                        bnd.y() + bnd.height() >= labelBounds.y() +
                        labelBounds.getHeight()) {
                        // label inside node bounds, ignore
                        return;
                    }
                }
                neighbour = router.nextNeighbour(neighbour);
            }
        }
        // Reached by edge labels not found inside a chained node, and by any other kind of
        // candidate.
        sink.setBool(handle, true);
    }
}
