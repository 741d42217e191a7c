/*
 * Builds the list of candidate placements for a node label. buildPlacements works out the label's
 * current placement from its strategy and optionally lists it. It then either generates positions
 * under a different strategy and converts each back into the label's own strategy, or generates
 * them with the label's own strategy. A strategy produces its own candidates unless it is absent
 * or reproduces a set of probe placements; in that case a default ring of positions is placed
 * around the node at distance 4.
 */
package app.layout.core;

import core.geom.Bounds;
import core.geom.CoreYDimension;
import app.geom.Placement;
import app.geom.Point;
import app.graph.CoreYList;
import app.graph.Node2;
import app.graph.PointIterator;
import app.layout.CandidateLabel;
import app.layout.CandidateStrategy;
import app.layout.CoreLayoutGraph;
import app.layout.CoreNodeLabelCandidate;
import app.layout.CoreNodeLabelLayout;
import app.layout.NodeLayout;
import app.layout.NodeLayout2;
import app.layout.SimpleLayouter;

class PlacementUtil {

    /**
     * Probe node box and probe placements, used only by supportsStrategy.
     */
    private static final NodeLayout DEFAULT_BOUNDS = new NodeLayout2(0.0D, 0.0D, 30.0D, 30.0D);
    private static final Placement[] DEFAULT_SHAPES = {new Placement(15.0D, 5.0D, 30.0D, 10.0D, 1.0D, 0.0D), new Placement(-15.0D, -15.0D, 100.0D, 30.0D, 0.5D, 0.5D), new Placement(50.0D, 90.0D, 40.0D, 15.0D, 0.0D, -1.0D)};

    private PlacementUtil() {
    }

    static CoreYList buildPlacements(CoreLayoutGraph graph, Node2 node, CoreNodeLabelLayout label, CandidateStrategy strategy, boolean includeCurrent) {
        boolean enabled = Flags.ENABLED;
        CoreYList candidates = new CoreYList();
        NodeLayout nodelayout = graph.getLayout(node);
        CandidateStrategy current = label.getStrategy();
        // The label's own target is the parameter. Only when it is null and a strategy exists is
        // the strategy's default used instead.
        Object param = label.getTarget() == null && current != null ?current.getDefault() : label.getTarget();
        // Without a strategy, the label's stored placement is used unchanged.
        Placement placement = current != null ?current.place(label.getPlacement().getSize(), nodelayout, param) : label.getPlacement();

        if (includeCurrent) {
            candidates.add(new CoreNodeLabelCandidate(placement, param, label, false));
            if (enabled) {
                return candidates;
            }
        }
        if (strategy != null && strategy != current) {
            // The current placement is expressed in the other strategy and wrapped in a detached
            // label, so the other strategy's candidates start from where the label is now.
            Object otherParam = strategy.createParameter(placement, nodelayout);
            CoreNodeLabelLayout nodelabellayout = newHandle(label.getPlacement(), strategy, otherParam);
            PointIterator cursor = placeWithStrategy(graph, node, nodelabellayout, strategy).cursor();

            while (cursor.valid()) {
                CoreNodeLabelCandidate nodehandle = (CoreNodeLabelCandidate) cursor.current();

                if (enabled) {
                    return candidates;
                }
                // Each candidate is converted back into the label's own strategy, so the list
                // holds placements that strategy produces.
                candidates.add(copyPlacement(nodehandle, label, current, nodelayout));
                cursor.next();
            }
            return candidates;
        }
        candidates.addAll(placeWithStrategy(graph, node, label, current));
        return candidates;
    }

    private static CoreYList placeDefault(CoreLayoutGraph graph, Node2 node, CoreNodeLabelLayout label) {
        return placeAround(graph, node, label, 4D);
    }

    private static CoreYList placeWithStrategy(CoreLayoutGraph graph, Node2 node, CoreNodeLabelLayout label, CandidateStrategy strategy) {
        NodeLayout nodelayout = graph.getLayout(node);

        // A missing strategy, and any strategy that reproduces the probes, falls back to the
        // default ring.
        if (strategy == null || supportsStrategy(strategy)) {
            return placeDefault(graph, node, label);
        }
        else {
            return strategy.getCandidates(label, nodelayout);
        }
    }

    private static CoreYList placeAround(CoreLayoutGraph graph, Node2 node, CoreNodeLabelLayout label, double distance) {
        boolean enabled = Flags.ENABLED;
        CoreYList candidates = new CoreYList();
        Placement placement = label.getPlacement();
        CoreYDimension dimension = label.getDimension();
        CandidateStrategy strategy = label.getStrategy();
        NodeLayout nodelayout = graph.getLayout(node);
        Bounds bounds = graph.getBoundsOf(node);
        // count is at least 3 and the limit at least 5, so count - 1 is never zero in the step
        // divisions.
        int limit = maxCandidates(graph);
        int count = (int)(Math.max(3D, bounds.height / dimension.height));
        count = Math.min(count, limit);
        // Worked case: node height 60, label height 10 and limit 15 give 6 rows with step (60 -
        // 10) / 5 = 10. Label tops then run from the node top down to 50 below it, so the last
        // label's bottom lines up with the node bottom.
        double step = (bounds.height - dimension.height) / (double)(count - 1);
        // The left column ends distance before the node's left side; the right column starts
        // distance past its right side.
        double left = (bounds.x() - distance) - dimension.width;
        double right = (bounds.x() + bounds.width) + distance;
        double y = bounds.y();

        int i1 = 0;
        do {
            if (i1 >= count) {
                // Width pass example: node width 40 and label width 20 give max(3, 40 / 20 + 2) =
                // 4 columns with step (40 + 20) / 3 = 20. Label left edges then run from one label
                // width left of the node to the node's right side.
                count = (int)(Math.max(3D, (bounds.width / dimension.width) + 2D));
                count = Math.min(count, 15);
                step = (bounds.width + dimension.width) / (double)(count - 1);
                break;
            }
            Point point = new Point(left, y);
            Placement placement1 = new Placement(placement);

            // Positions are set as the label centre: the top-left corner plus half the label size.
            placement1.setPosition(point.getX() + dimension.getWidth() * 0.5D, point.getY() + dimension.getHeight() * 0.5D);
            Object param = parameterOf(strategy, placement1, nodelayout);
            CoreNodeLabelCandidate nodehandle = new CoreNodeLabelCandidate(placement1, param, label, false);

            candidates.add(nodehandle);
            point = new Point(right, y);
            placement1 = new Placement(placement);
            placement1.setPosition(point.getX() + dimension.getWidth() * 0.5D, point.getY() + dimension.getHeight() * 0.5D);
            param = parameterOf(strategy, placement1, nodelayout);
            nodehandle = new CoreNodeLabelCandidate(placement1, param, label, false);
            candidates.add(nodehandle);
            y += step;
            ++i1;
            if (enabled) {
                break;
            }
        }
        while (!enabled);
        // The top row ends distance above the node; the bottom row starts distance below it.
        double top = (bounds.y() - distance) - dimension.height;
        double bottom = (bounds.y() + bounds.height) + distance;
        double x = bounds.x() - dimension.width;

        for (int j1 = 0; j1 < count; ++j1) {
            Point point1 = new Point(x, top);
            Placement placement2 = new Placement(placement);

            placement2.setPosition(point1.getX() + dimension.getWidth() * 0.5D, point1.getY() + dimension.getHeight() * 0.5D);
            Object param1 = parameterOf(strategy, placement2, nodelayout);
            CoreNodeLabelCandidate nodehandle1 = new CoreNodeLabelCandidate(placement2, param1, label, false);

            candidates.add(nodehandle1);
            point1 = new Point(x, bottom);
            Placement placement3 = new Placement(placement);

            placement3.setPosition(point1.getX() + dimension.getWidth() * 0.5D, point1.getY() + dimension.getHeight() * 0.5D);
            Object param2 = parameterOf(strategy, placement3, nodelayout);
            CoreNodeLabelCandidate nodehandle2 = new CoreNodeLabelCandidate(placement3, param2, label, false);
            if (enabled) {
                return candidates;
            }
            candidates.add(nodehandle2);
            x += step;
        }

        return candidates;
    }

    /**
     * The parameter is derived from the candidate's placement and the placement is rebuilt from
     * it, so the result is what the strategy actually produces. With no strategy the placement is
     * kept and the parameter is null.
     */
    private static CoreNodeLabelCandidate copyPlacement(CoreNodeLabelCandidate nodehandle, CoreNodeLabelLayout label, CandidateStrategy strategy, NodeLayout nodelayout) {
        if (strategy == null) {
            return new CoreNodeLabelCandidate(nodehandle.getPlacement(), null, label, false);
        }
        Object param = strategy.createParameter(nodehandle.getPlacement(), nodelayout);
        Placement placement = strategy.place(nodehandle.getPlacement().getSize(), nodelayout, param);

        return new CoreNodeLabelCandidate(placement, param, label, false);
    }

    /** The parameter of a placement in the given strategy; none for a label without a strategy. */
    private static Object parameterOf(CandidateStrategy strategy, Placement placement, NodeLayout nodelayout) {
        return strategy == null ? null : strategy.createParameter(placement, nodelayout);
    }

    private static CoreNodeLabelLayout newHandle(Placement placement, CandidateStrategy strategy, Object param) {
        CandidateLabel candidateLabel = new CandidateLabel();

        candidateLabel.setStrategy(strategy);
        candidateLabel.setTarget(param);
        candidateLabel.setPlacement(placement);
        return candidateLabel;
    }

    /**
     * SimpleLayouter always passes. For any other strategy, each probe placement is turned into a
     * parameter, placed again on the probe box and compared with itself within 1.0; a mismatch
     * returns false.
     */
    private static boolean supportsStrategy(CandidateStrategy strategy) {
        boolean enabled = Flags.ENABLED;

        if (strategy instanceof SimpleLayouter) {
            return true;
        } else {
            for (int i = 0; i < DEFAULT_SHAPES.length; ++i) {
                Object param = strategy.createParameter(DEFAULT_SHAPES[i], DEFAULT_BOUNDS);
                Placement placement = strategy.place(DEFAULT_SHAPES[i].getSize(), DEFAULT_BOUNDS, param);
                boolean matches = Placement.matches(DEFAULT_SHAPES[i], placement, 1.0D);

                if (enabled) {
                    return matches;
                }
                if (!matches) {
                    return false;
                }
                if (enabled) {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * The candidate limit depends on graph size: 15 up to 100 nodes, 10 up to 500, 5 above that.
     * For example, 300 nodes give 10.
     */
    private static int maxCandidates(CoreLayoutGraph graph) {
        int i = 15;

        if (graph.nodeCount() > 500) {
            i = 5;
        } else if (graph.nodeCount() > 100) {
            i = 10;
        }
        return i;
    }
}
