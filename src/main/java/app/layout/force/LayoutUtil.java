/*
 * Fits the nodes of a layout graph into a grid of column and row spans and moves them into their
 * cells. applyLayout can run a wrap layout first, then builds Constraints from the graph and a
 * WrapState. tryPlace asks the constraints to place each axis and, when that fails, calls
 * solveConstraints, which turns node extents and span sizes and margins into an integer constraint
 * graph solved by PotentialSolver. If that fails and affected nodes are marked, it retries on
 * those nodes and pushes them back inside their cells; otherwise it sizes the spans from grouped
 * nodes and centers each group in its cell.
 */
package app.layout.force;

import app.algo.Feasibility;
import app.algo.PotentialSolver;
import core.geom.ArrowStyle;
import core.geom.Bounds;
import core.geom.CoreYDimension;
import app.graph.ChainMap;
import app.graph.CoreYList;
import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.PointIterator;
import app.layout.CoreLayoutGraph;
import app.layout.grid.GroupRules;
import app.layout.grid.Rect;
import app.layout.organic.LayoutKeys;
import app.layout.wrap.WrapConfig;
import app.layout.wrap.WrapLayouter;
import app.layout.wrap.WrapState;
import app.util.DataMaps;
import app.util.Flow;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds static helpers only; the private constructor keeps it from being instantiated.
 */
public class LayoutUtil {

    private static final double EPSILON = 1.0e-6;

    private LayoutUtil() {
    }

    /**
     * Returns before creating a WrapState when GroupRules finds nothing for the layout. cellMap
     * supplies replacement node sizes to the third placement attempt and to pushApart.
     */
    public static void applyLayout( CoreLayoutGraph layout, boolean optimizePosition, WrapConfig wrapConfig, DataMap cellMap ) {
        if ( GroupRules.find(layout) == null ) {
            // nothing to do
            return;
        }

        // The layouter is built even when wrapConfig is null but is only run when it is not; the
        // same instance reruns the layout after pushApart.
        WrapLayouter wrapLayouter = new WrapLayouter(null, wrapConfig);
        wrapLayouter.configure(false);
        if ( wrapConfig != null ) {
            wrapLayouter.doLayout(layout);
        }

        // From here on, every return calls wrapState.finish(), so any new exit must do the same.
        WrapState wrapState = new WrapState(layout);

        Constraints constraints = new Constraints(layout, wrapState);
        if ( constraints.isEmpty() ) {
            // nothing further to do
            wrapState.finish();
            return;
        }

        LayoutState layoutState = new LayoutState(layout, wrapState, constraints);

        // First attempt covers all nodes, with optimizePosition on, dropPosition off and no
        // replacement sizes.
        boolean success = tryPlace(layoutState, null, true, false, null);
        if ( success ) {
            // columns and rows could both be placed - we can finish here
            wrapState.finish();
            return;
        }

        DataMap nodeCellMap = layout.getDataMap(LayoutKeys.AFFECTED_NODES_KEY);

        // This branch needs both the optimizePosition argument and a map of affected nodes stored
        // on the graph.
        if ( optimizePosition && nodeCellMap != null ) {
            // try again considering only the marked nodes
            DataMap skip = DataMaps.select(nodeCellMap);
            // Second attempt covers only nodes selected from the marked map, with optimizePosition
            // off and dropPosition on, so a span may take its altSize; retry is true when it
            // fails.
            boolean retry = !tryPlace(layoutState, skip, false, true, null);

            if ( retry ) {
                // Third attempt filters through an Anchor built from the marked map and passes
                // cellMap to the extents. Its result is not checked, and pushApart then gets
                // cellMap as replacement sizes.
                tryPlace(layoutState, new Anchor(wrapState, nodeCellMap), false, true, cellMap);
            }

            // move the marked nodes into their cells
            pushApart(layoutState, nodeCellMap, retry ? cellMap : null);

            // Without a wrap configuration there is no layout to rerun.
            if ( wrapConfig == null ) {
                wrapState.finish();
                return;
            }

            // rerun layout
            wrapLayouter.doLayout(layout);
            wrapState.finish();
            return;
        }

        // compute the extents of columns and rows, then place the groups in their cells

        CoreYList box = buildGroups(layoutState);

        // assign positions
        assignPositions(layoutState, box);

        // move each group so that its offset point lies at the center of its cell
        for ( PointIterator it = box.cursor(); it.hasNext(); it.next() ) {
            GroupNode node = (GroupNode) it.current();
            ArrowStyle point = nodeCenter(node);
            // Example: cell center (27.5, 15) and group offset (10, 5) place the group at (17.5,
            // 10).
            node.placeAt(point.getX() - node.offsetX(), point.getY() - node.offsetY());
        }

        // the grid goes back along with the first pinned node
        wrapState.followPin();
        wrapState.finish();
    }

    /**
     * Grows each span to the largest group it holds and lays the spans end to end from zero.
     * Example: column sizes 40 and 60 with a group 55 wide in column 0 give sizes 55 and 60 at
     * positions 0 and 55. Rows work the same way with heights. A group's column and row must be
     * valid indices into the span arrays.
     */
    private static void assignPositions( LayoutState layoutState, CoreYList groups ) {
        Constraints constraints = layoutState.getConstraints();

        Span[] spanX = constraints.getColumns();
        Span[] spanY = constraints.getRows();

        double[] sizeX = new double[spanX.length];
        double[] sizeY = new double[spanY.length];

        for ( int i = 0; i < spanY.length; i++ ) {
            sizeY[i] = spanY[i].size();
        }
        for ( int i = 0; i < spanX.length; i++ ) {
            sizeX[i] = spanX[i].size();
        }

        // add actual sizes to rows and columns
        for ( PointIterator it2 = groups.cursor(); it2.hasNext(); it2.next() ) {
            GroupNode n = (GroupNode) it2.current();
            int col = n.column();
            sizeX[col] = Math.max(sizeX[col], n.width());
            int row = n.row();
            sizeY[row] = Math.max(sizeY[row], n.height());
        }

        // assign virtual coordinates
        for ( int i = 0; i < sizeX.length; i++ ) {
            spanX[i].setSize(sizeX[i]);
            if ( i == 0 ) {
                spanX[0].setPosition(0);
            }
            else {
                spanX[i].setPosition(spanX[i - 1].position() + sizeX[i - 1]);
            }
        }
        for ( int i = 0; i < sizeY.length; i++ ) {
            spanY[i].setSize(sizeY[i]);
            if ( i == 0 ) {
                spanY[0].setPosition(0);
            }
            else {
                spanY[i].setPosition(spanY[i - 1].position() + sizeY[i - 1]);
            }
        }
    }

    /**
     * Center of the group's cell rectangle; a rect at (0, 0) sized 55 by 30 gives (27.5, 15).
     */
    private static ArrowStyle nodeCenter( GroupNode n ) {
        CellBox b = n.box();
        Rect rect = b.rect();
        return new ArrowStyle(rect.x() + rect.width() / 2, rect.y() + rect.height() / 2);
    }

    /**
     * Columns and rows are tried independently, so the vertical pass runs even when the horizontal
     * one fails, and the result is true only when both succeed. filter and dropPosition reach only
     * the solver.
     */
    private static boolean tryPlace( LayoutState layoutState, DataMap filter, boolean optimizePosition, boolean dropPosition, DataMap cellMap ) {
        CoreLayoutGraph layout = layoutState.getGraph();
        Constraints constraints = layoutState.getConstraints();

        boolean success = constraints.placeHorizontal(optimizePosition);
        if ( !success ) {
            // columns need rearrangement.
            Extents extentsX = new ExtentsX(layoutState, cellMap);
            success = solveConstraints(constraints.getColumns(), extentsX, layout, filter, optimizePosition, dropPosition);
        }

        boolean success2 = constraints.placeVertical(optimizePosition);
        if ( !success2 ) {
            Extents extentsY = new ExtentsY(layoutState, cellMap);
            success2 = solveConstraints(constraints.getRows(), extentsY, layout, filter, optimizePosition, dropPosition);
        }
        return success && success2;
    }

    /**
     * Returns true after writing span positions and sizes from the solved potentials. It returns
     * false, leaving the spans unchanged here, when no node passes the filter, occupied spans
     * overlap, Feasibility.check reports the graph, or the solution misses an origin edge.
     */
    private static boolean solveConstraints( Span[] span, Extents extents, CoreLayoutGraph layout, DataMap filter, boolean optimizePosition, boolean dropPosition ) {

        double[] lowerBound = new double[span.length];
        double[] upperBound = new double[span.length];

        // Sentinels mark empty spans: lowerBound stays at MAX_VALUE until a node's low extent
        // lands in that bucket.
        for ( int i = 0; i < span.length; i++ ) {
            lowerBound[i] = Double.MAX_VALUE;
            upperBound[i] = -Double.MAX_VALUE;
        }

        boolean hasProblems = false;

        for ( NodeCursor c = layout.nodeCursor(); c.hasNext(); c.next() ) {
            Node2 n = c.current();
            // A node counts only when the filter maps it to true; a null filter admits every node.
            if ( filter != null && !filter.getBool(n) ) {
                continue;
            }
            // bucketOf must return an index within the span array, or the array access throws.
            int column = extents.bucketOf(n);
            lowerBound[column] = Math.min(lowerBound[column], extents.low(n));
            upperBound[column] = Math.max(upperBound[column], extents.high(n));

            hasProblems = true;
        }

        if ( !hasProblems ) {
            // we did not find anything to consider
            return false;
        }

        // check for consistency of explicitly set lower bounds
        double right = -Double.MAX_VALUE;
        // Occupied spans must not overlap in order. With span 0 covering 0..50 and span 1 covering
        // 40..90, right is 50 when span 1 is checked, and 50 > 40 returns false. Empty spans are
        // skipped and do not reset right.
        for ( int i = 0; i < span.length; i++ ) {
            if ( lowerBound[i] < Double.MAX_VALUE ) {
                if ( right > lowerBound[i] ) {
                    return false;
                }
                right = upperBound[i];
            }
        }

        // build the constraint graph
        Graph2 g = new Graph2();
        EdgeMap edgeWeight = Flow.newCapacityMap();
        EdgeMap nodeWeight = Flow.newCapacityMap();
        // biasK starts at 1. When optimizePosition is off, it grows by each size and margin weight
        // put on a side edge, so two empty spans of sizes 30 and 20 give 51. In optimize mode it
        // stays 1.
        int biasK = 1;

        // origin anchors absolute coordinates. s walks the chain, so span i's end node becomes
        // span i+1's start node, which keeps the spans contiguous.
        Node2 origin = g.newNode();
        Edge2[] initialSegmentEdge = new Edge2[span.length];
        Node2 s = g.newNode();
        for ( int i = 0; i < span.length; i++ ) {
            Span spanTract = span[i];

            Node2 e = g.newNode();
            initialSegmentEdge[i] = g.newEdge(s, e);

            double size = spanTract.size();
            if ( dropPosition ) {
                size = Math.max(size, spanTract.altSize());

            }
            // Sizes are rounded up to integers, so 12.2 becomes 13.
            int maxSize = (int) Math.ceil(size);
            // With optimizePosition the size sits on the segment edge itself. Otherwise it goes on
            // a side edge from s, and the segment end is joined to that edge's end by an edge
            // weighted 1 in nodeWeight.
            if ( optimizePosition ) {
                edgeWeight.put(initialSegmentEdge[i], maxSize);
            }
            else {
                Node2 x = g.newNode();
                Edge2 cInside2 = g.newEdge(s, x);
                edgeWeight.put(cInside2, maxSize);
                biasK += edgeWeight.getInt(cInside2);

                Edge2 chainSegment = g.newEdge(e, x);
                nodeWeight.put(chainSegment, 1);
            }

            if ( lowerBound[i] < Double.MAX_VALUE ) {
                Node2 x = g.newNode();
                // The edge direction carries the bound's sign, so the weight is its magnitude:
                // -12.7 gives an edge into origin and 12.7 an edge out of origin, both of weight
                // 12. Lower bounds are floored and upper bounds are ceiled.
                Edge2 n = lowerBound[i] >= 0 ? g.newEdge(origin, x) : g.newEdge(x, origin);
                edgeWeight.put(n, (int) Math.floor(Math.abs(lowerBound[i])));

                // The lead margin links the span start to the lowest node extent, and the trail
                // margin further down links the highest extent to the span end. When
                // optimizePosition is off, each margin goes on a side edge joined by a
                // nodeWeight-1 edge.
                Edge2 prev = g.newEdge(s, x);
                if ( optimizePosition ) {
                    edgeWeight.put(prev, (int) Math.ceil(spanTract.leadMargin()));
                }
                else {
                    Node2 y = g.newNode();
                    Edge2 prev2 = g.newEdge(s, y);
                    edgeWeight.put(prev2, (int) Math.ceil(spanTract.leadMargin()));
                    biasK += edgeWeight.getInt(prev2);
                    Edge2 overlap = g.newEdge(x, y);
                    nodeWeight.put(overlap, 1);
                }

                x = g.newNode();
                n = upperBound[i] >= 0 ? g.newEdge(origin, x) : g.newEdge(x, origin);
                edgeWeight.put(n, (int) Math.ceil(Math.abs(upperBound[i])));

                Edge2 next = g.newEdge(x, e);
                if ( optimizePosition ) {
                    edgeWeight.put(next, (int) Math.ceil(spanTract.trailMargin()));
                }
                else {
                    Node2 y = g.newNode();
                    Edge2 next2 = g.newEdge(x, y);
                    edgeWeight.put(next2, (int) Math.ceil(spanTract.trailMargin()));
                    biasK += edgeWeight.getInt(next2);
                    Edge2 overlap = g.newEdge(e, y);
                    nodeWeight.put(overlap, 1);
                }
            }

            s = e;
        }

        if ( Feasibility.check(g) ) {
            // basic problem cannot be solved.
            return false;
        }

        // prepare to run
        for ( EdgeCursor c = origin.outEdges(); c.hasNext(); c.next() ) {
            Edge2 e = c.edge();
            nodeWeight.put(e, biasK);
        }

        // now solve
        ChainMap chainMap = Flow.newChainMap();

        // PotentialSolver fills chainMap with integer node potentials from the graph and both
        // weight maps.
        PotentialSolver.solve(g, chainMap, nodeWeight, edgeWeight);

        // every edge leaving the origin must be met exactly by the node potentials
        boolean feasible = true;

        for ( EdgeCursor c = origin.outEdges(); c.hasNext(); c.next() ) {
            Edge2 e = c.edge();
            if ( !checkSpan(e, chainMap, edgeWeight) ) {
                feasible = false;
                break;
            }
        }

        if ( !feasible ) {
            return false;
        }

        // Positions are shifted so that origin sits at 0. Example: origin 5 and chain nodes 5, 35,
        // 55 give span 0 at 0 with size 30 and span 1 at 30 with size 20.
        int minPot = chainMap.getInt(origin);

        // the node potentials give the positions and sizes of the spans
        for ( int i = 0; i < span.length; i++ ) {
            Span spanTract = span[i];
            Edge2 segments = initialSegmentEdge[i];
            int position = chainMap.getInt(segments.source()) - minPot;
            spanTract.setPosition(position);

            int end = chainMap.getInt(segments.target()) - minPot;
            spanTract.setSize(end - position);
        }

        return true;
    }

    /**
     * True when the potential difference along e equals its edgeWeight; weight 12 with source 5
     * and target 17 holds.
     */
    private static boolean checkSpan( Edge2 e, DataMap chainMap, DataMap edgeWeight ) {
        return edgeWeight.getInt(e) == chainMap.getInt(e.target()) - chainMap.getInt(e.source());
    }

    /**
     * A CoreYDimension found in filter replaces the node's size around its current center: center
     * (100, 50) with 40 by 20 gives bounds at (80, 40) sized 40 by 20. With no filter or no entry,
     * the layout's own bounds are used.
     */
    private static Bounds nodeBounds( Node2 node, CoreLayoutGraph layout, DataMap filter ) {
        CoreYDimension dim = filter == null ? null : (CoreYDimension) filter.get(node);
        if ( dim == null ) {
            return layout.getBoundsOf(node);
        }
        ArrowStyle c = layout.getCenter(node);
        return new Bounds(c.getX() - dim.getWidth() / 2, c.getY() - dim.getHeight() / 2, dim.getWidth(), dim.getHeight());
    }

    /**
     * Moves nodes whose bounds are not inside their cell (or the viewport, if they have no cell) back into it.
     *
     * @param layoutState the layout state with the wrap state
     * @param nodeCellMap selects the nodes to move; all nodes if null
     * @param cellMap     optional sizes to use instead of the node sizes
     */
    private static void pushApart( LayoutState layoutState, DataMap nodeCellMap, DataMap cellMap ) {

        CoreLayoutGraph layout = layoutState.getGraph();
        WrapState wrapState = layoutState.getWrapState();
        Constraints constraints = layoutState.getConstraints();
        Bounds viewPort = constraints.getViewport();

        for ( NodeCursor c = layout.nodeCursor(); c.hasNext(); c.next() ) {
            Node2 n = c.current();

            // Pinned nodes are never moved, even when marked.
            if ( wrapState.isPinned(n) ) {
                continue;
            }
            if ( nodeCellMap != null && !nodeCellMap.getBool(n) ) {
                // this mapping determines which nodes shall have their position updated
                continue;
            }

            Bounds nodeBounds = nodeBounds(n, layout, cellMap);
            // A node with no cell is kept inside the viewport instead; with neither, it stays
            // where it is.
            Bounds cellBounds = constraints.boundsOf(n);
            if ( cellBounds == null ) {
                cellBounds = viewPort;
            }

            // Only nodes that are not inside their cell are moved. x and y are the new center,
            // and each axis is handled independently. With cell x=100, w=50 and node x=90, w=30,
            // the node sticks out left, so x = 100 + 15 = 115.
            if ( cellBounds != null && !(cellBounds.contains(nodeBounds.getX(), nodeBounds.getY())
                    && cellBounds.contains(nodeBounds.getMaxX(), nodeBounds.getMaxY())) ) {

                double x;
                double y;

                // The width test comes first so that a node wider than its cell is centered,
                // rather than aligned to one edge while still sticking out of the other.
                if ( cellBounds.getWidth() < nodeBounds.getWidth() ) {
                    // the cell is not wide enough to hold the node - center it
                    x = cellBounds.getX() + cellBounds.getWidth() / 2;
                }
                else if ( cellBounds.getX() > nodeBounds.getX() ) {
                    // node sticks out on the left - move to the right
                    x = cellBounds.getX() + nodeBounds.getWidth() / 2;
                }
                else if ( cellBounds.getX() + cellBounds.getWidth() < nodeBounds.getX() + nodeBounds.getWidth() ) {
                    // node sticks out on the right - move to the left
                    x = cellBounds.getX() + cellBounds.getWidth() - nodeBounds.getWidth() / 2;
                }
                else {
                    // the node is within the bounds
                    x = nodeBounds.getX() + nodeBounds.getWidth() / 2;
                }

                // same for vertical bounds
                if ( cellBounds.getHeight() < nodeBounds.getHeight() ) {
                    y = cellBounds.getY() + cellBounds.getHeight() / 2;
                }
                else if ( cellBounds.getY() > nodeBounds.getY() ) {
                    y = cellBounds.getY() + nodeBounds.getHeight() / 2;
                }
                else if ( cellBounds.getY() + cellBounds.getHeight() < nodeBounds.getY() + nodeBounds.getHeight() ) {
                    y = cellBounds.getY() + cellBounds.getHeight() - nodeBounds.getHeight() / 2;
                }
                else {
                    y = nodeBounds.getY() + nodeBounds.getHeight() / 2;
                }

                // setCenter takes the node's center, which is why each branch above adds half the
                // node size to a cell edge.
                layout.setCenter(n, x, y);
            }
        }

    }

    /**
     * Groups nodes by their CellBox. The first node seen in a cell creates its GroupNode and
     * appends it to the list, and later nodes join that group. So the list follows node cursor
     * order and each node lands in exactly one group.
     */
    private static CoreYList buildGroups( LayoutState layoutState ) {
        Constraints constraints = layoutState.getConstraints();
        CoreLayoutGraph layout = layoutState.getGraph();

        CoreYList boxes = new CoreYList();
        Map<CellBox, GroupNode> m = new HashMap<>();
        for ( NodeCursor c = layout.nodeCursor(); c.hasNext(); c.next() ) {
            Node2 node = c.current();
            CellBox group = constraints.cellOf(node);
            GroupNode n = m.get(group);
            if ( n == null ) {
                n = new GroupNode(group, layout);
                m.put(group, n);
                boxes.add(n);
            }
            n.addNode(node);
        }
        return boxes;
    }

}
