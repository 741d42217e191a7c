/*
 * Finds the parts of a bounding rectangle left uncovered by padded node outlines, node sides and
 * edge segments, and passes each one to the subclass through emit. sweep turns every clipped
 * obstacle into an opening and a closing SweepEvent along the sweep axis, which is x when
 * horizontal and y otherwise. It adds a frame pair just outside the bounds, sorts the events, and
 * walks them while an IntervalMap tracks the covered ranges. Opening events call emitGaps, which
 * reports uncovered spans not hidden by currently active obstacles. The bounds, events and
 * horizontal fields are set by sweep and read by every helper, so the helpers only make sense
 * during a sweep call.
 */
package routing.sweep;

import app.algo.RegisterAllocator;
import core.geom.ArrowStyle;
import app.graph.DataMap;
import app.graph.EdgeCursor;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.layout.CoreLayoutGraph;
import app.layout.NodeLayout2;
import app.layout.wrap.WrapKeys;
import app.util.IntervalMap;
import app.util.IntervalNode;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Sweeps node and edge obstacles within a bounding rectangle and emits the resulting rectangles.
 */
abstract class RectangleSweep {
    private Rectangle2D bounds;
    private ArrayList events;
    private boolean horizontal;
    /**
     * Added on top of the node margin computed by paddedExtent.
     */
    private static final double PADDING = 5;
    private final SweepBuilder builder;

    /**
     * Creates a sweep helper for the given builder.
     */
    protected RectangleSweep( SweepBuilder builder ) {
        this.builder = builder;
    }

    /**
     * Executes a sweep over the graph using the supplied bounds.
     */
    private void sweep( CoreLayoutGraph graph, boolean flip, Rectangle2D bounds, NodeCursor nodes, EdgeCursor edges ) {
        int mode = SweepFlags.ACTIVE;
        nodes.reset();
        edges.reset();
        // With no nodes and no edges, the fields stay as they were and nothing is emitted.
        if( nodes.size() == 0 && edges.size() == 0 ) return;

        this.horizontal = flip;
        this.bounds = bounds;
        // Sized for two events per obstacle plus the frame pair.
        events = new ArrayList( ( 2 * nodes.size() + edges.size() + 2 ) * 2 );
        addBoundaryCrossings( graph, nodes );
        addEdgeCrossings( graph, edges );
        frame: {
            // The frame events sit one unit outside the bounds on each side of the sweep axis, so
            // they lie beyond every clipped obstacle event.
            if (flip) {
                SweepEvent left = new SweepEvent( bounds.getMaxX() + 1,
                                bounds.getMinY(), bounds.getMaxY(), null );
                events.add( left );
                events.add( new SweepEvent( bounds.getMinX() - 1, left, null ) );
                if( mode == 0 ) break frame;
            }
            SweepEvent left = new SweepEvent( bounds.getMaxY() + 1, bounds.getMinX(),
                                    bounds.getMaxX(), null );
            events.add( left );
            events.add( new SweepEvent( bounds.getMinY() - 1, left, null ) );
        }

        // Events are ordered by SweepEvent's own comparison.
        Collections.sort( events );

        IntervalMap intervals = new IntervalMap();
        // Sentinels at both extremes give lookups near the ends a neighbouring node, which the
        // next() calls below rely on.
        intervals.addEntry( new Interval( -Double.MAX_VALUE, -Double.MAX_VALUE, null ) );
        intervals.addEntry( new Interval( Double.MAX_VALUE, -Double.MAX_VALUE, null ) );
        HashSet active = new HashSet();
        RegisterAllocator alloc = RegisterAllocator.forGraph( graph );
        IntervalNode prev;

        for( int i = 0, len = events.size(); i < len; ++i ) {
            alloc.step();
            SweepEvent event = ( SweepEvent )events.get( i );
            Interval current = new Interval( SweepEvent.getLow( event ),
                                SweepEvent.getHigh( event ), null );
            // prev is kept, because the closing branch inserts the event's interval right after
            // it.
            prev = intervals.ceilingEntry( current );
            IntervalNode entry = prev;
            handled: {
                // An opening event walks the intervals that begin before its end, emitting the
                // gaps in each, and then becomes active.
                if( SweepEvent.isOpen( event ) ) {
                    while( true ) {
                        if( entry != null ) {
                            double entryLow = ( ( Interval )entry.getValue() ).low;
                            double end = SweepEvent.getEnd( event );
                            int order = entryLow < end ? -1 : entryLow == end ? 0 : 1;
                            if( mode == 0 ) {
                                if( order < 0 ) {
                                    emitGaps( active, event, (Interval)entry.getValue(),
                                        Math.min( SweepEvent.getEnd( event ),
                                            (( Interval )entry.next().getValue()).low ) );
                                    entry = entry.next();
                                    if( mode == 0 ) continue;
                                }
                                active.add( event );
                            }
                        } else {
                            active.add( event );
                        }
                        if( mode != 0 ) break;
                        break handled;
                    }
                }

                // A closing event deactivates its partner, then inserts its own interval after
                // prev and a closing interval after the node found at its end.
                active.remove( SweepEvent.getPartner( event ) );
                entry = intervals.ceilingEntry( new Interval(
                            SweepEvent.getEnd( event ), Double.NaN, null ) );

                double high = ( ( Interval )entry.getValue() ).high;
                IntervalNode toInsert = intervals.insertAfter( prev, current );

                // the closing lookup hit the node that was just split
                if ( prev.equals( entry ) ) {
                    entry = toInsert;
                }
                IntervalNode closing = intervals.insertAfter( entry, new Interval(
                    SweepEvent.getEnd( event ), high, null ) );
                // When nodes lie between the two inserted intervals, link is called on the first
                // and last of them.
                if( ! toInsert.next().equals( closing ) ) {
                    intervals.link( toInsert.next(), closing.previous() );
                }
            }
            if( mode != 0 ) break;
        }
    }

    /**
     * low is the larger of the event's and the interval's lower bound, and extent is the event's
     * getHigh minus the interval's high. Example: event low 10, getHigh 50, interval low 0, high
     * 20, p2 40 gives low 10 and extent 30. If an active obstacle spans 25 to 35, the gaps 10 to
     * 25 and 35 to 40 are emitted; with none active, a single span of 10 to 40 is emitted.
     */
    private void emitGaps( HashSet events, SweepEvent event, Interval interval, double p2 ) {
        int mode = SweepFlags.ACTIVE;
        double low = Math.max( SweepEvent.getLow( event ), interval.low );
        double extent = SweepEvent.getHigh( event ) - interval.high;
        ArrayList points;
        Endpoint range1;
        Endpoint range2;

        // nothing to emit for gaps within epsilon
        if( !( extent > Geometry.EPSILON && p2 - low > Geometry.EPSILON ) ) return;

        points = new ArrayList();
        points.add( range1 = new Endpoint( low, true, null ) );
        points.add( range2 = new Endpoint( p2, false, null) );

        // also add the endpoints of all active events
        sorted: {
            for( Iterator e = events.iterator(); e.hasNext(); ) {
                // The event parameter is reused as the loop variable; low and extent were already
                // taken from the original event.
                event = (SweepEvent)e.next();
                points.add( new Endpoint( SweepEvent.getLow( event ), true, null ) );
                points.add( new Endpoint( SweepEvent.getEnd( event ), false, null ) );
                if ( mode != 0 ) break sorted;
            }
            Collections.sort( points );
        }

        // rectangleCount is the number of active obstacles open at the current point, and a gap is
        // emitted only while it is zero.
        boolean hasLeft = false;
        int rectangleCount = 0;
        double current = Double.NaN;
        for( int i = 0, len = points.size(); i < len; ++i ) {
            Endpoint end = ( Endpoint )points.get( i );
            step: {
                if( end.equals( range1 ) ) {
                    hasLeft = true;
                    current = low;
                    if ( mode == 0 ) break step;
                }
                if( end.equals( range2 ) ) {
                    // If an obstacle is still open at p2, the final gap is suppressed.
                    if( rectangleCount != 0 ) return;
                    emitSegment( interval.high, current, extent, p2 - current );
                    if ( mode == 0 ) return;
                }
                if( end.isStart ) {
                    // gap between last end and current start
                    if( rectangleCount == 0 && hasLeft ) {
                        emitSegment( interval.high, current, extent, end.position -
                            current );
                    }
                    rectangleCount++;
                    if ( mode == 0 ) break step;
                }
                // An end point closes one obstacle, and once none remain open, the next gap starts
                // at that position.
                if( --rectangleCount == 0 ) {
                    current = end.position;
                }
            }
            if ( mode != 0 ) break;
        }
    }

    /**
     * Each consecutive pair of edge points becomes a FixedLine, which is expanded by the builder's
     * margin and added as an obstacle when the Geometry.overlaps tests accept it. Without
     * clipping, the start point is tested; otherwise the end coordinates are tested according to
     * orientation.
     */
    private void addEdgeCrossings( CoreLayoutGraph graph, EdgeCursor cursor ) {
        int mode = SweepFlags.ACTIVE;
        cursor.reset();
        while( cursor.hasNext() ) {
            ArrowStyle[] segments = Geometry.segmentsOf( graph.getEdgeLayout( cursor.current() ).getPoints() );
            for( int j = 1; j < segments.length; ++j ) {
                FixedLine line = new FixedLine(
                    segments[ j - 1 ].x, segments[ j - 1 ].y,
                    segments[ j ].x, segments[ j ].y );
                boolean clipping = SweepBuilder.isClipping( builder );
                if( mode != 0 ) break;
                if( !clipping && Geometry.overlaps( line.startX(), line.startY() ) ) {
                    addClipped( Geometry.expand( line, builder.getMargin() ) );
                    if ( mode == 0 ) continue;
                }

                if( ( horizontal &&
                        Geometry.overlaps( line.endX(), line.endY() ) ) ||
                    ( !horizontal &&
                        Geometry.overlaps( line.getMinX(), line.endOther() ) ) ) {
                    addClipped( Geometry.expand( line, builder.getMargin() ) );
                }
            }
            cursor.advance();
            if( mode != 0 ) return;
        }
    }

    /**
     * The larger of width and margin is rounded up to the grid step when rounding is on and the
     * step exceeds 1, and then padded. Example: width 12, margin 8 and step 10 give ceil(1.2)
     * times 10 = 20, plus 5 = 25; without rounding the result is 17.
     */
    private double paddedExtent() {
        double side = Math.max( builder.getWidth(), builder.getMargin() );
        double step = builder.getGridStep();
        if( builder.isRounding() && step > 1 ) {
            side = Math.ceil( side / step ) * step;
        }

        return side + PADDING;
    }

    /**
     * Nodes without a true WRAP_FLAG entry, or all nodes when no such map exists, contribute their
     * padded outline. Node sides are then added, either all four when skipping or one opposite
     * pair chosen by orientation.
     */
    private void addBoundaryCrossings( CoreLayoutGraph graph, NodeCursor cursor ) {
        int mode = SweepFlags.ACTIVE;
        double side = paddedExtent();
        DataMap grouping = graph.get( WrapKeys.WRAP_FLAG );
        cursor.reset();
        while( cursor.hasNext() ) {
            Node2 node = cursor.current();
            NodeLayout2 layout = graph.getNodeLayout( node );
            Rectangle2D outline = Geometry.rect(
                    layout.getX(),
                    layout.getY(),
                    layout.getWidth(),
                    layout.getHeight(),
                    side );
            visited: {
                added: {
                    if( grouping == null ||
                        !grouping.getBool( node ) ) {
                        addClipped( outline );
                        if( mode == 0 ) break added;
                    }
                    if( SweepBuilder.isSkipping( builder ) ) {
                        FixedLine[] sides = Geometry.sides( layout );
                        for( int j = 0; j < sides.length; ++j ) {
                            addClipped( Geometry.expand( sides[ j ], builder.getMargin() ) );
                            if ( mode != 0 ) break visited;
                        }
                        break added;
                    }
                    FixedLine[] sides = Geometry.sides( layout );
                    // Horizontal sweeps take sides 0 and 2, and vertical sweeps take sides 1 and
                    // 3.
                    if( horizontal ) {
                        addClipped( Geometry.expand( sides[0], builder.getMargin() ) );
                        addClipped( Geometry.expand( sides[2], builder.getMargin() ) );
                        if ( mode != 0 ) {
                            addClipped( Geometry.expand( sides[1], builder.getMargin() ) );
                            addClipped( Geometry.expand( sides[3], builder.getMargin() ) );
                        }
                    } else {
                        addClipped( Geometry.expand( sides[1], builder.getMargin() ) );
                        addClipped( Geometry.expand( sides[3], builder.getMargin() ) );
                    }
                }
                cursor.advance();
            }
            if( mode != 0 ) break;
        }
    }

    /**
     * Rectangles outside the bounds are dropped and the rest are clipped. Example, horizontal: x 5
     * to 15 and y 0 to 4 becomes an opening event at 5 spanning 0 to 4 and a closing event at 15
     * linked to it.
     */
    private void addClipped( Rectangle2D rect ) {
        if( !bounds.intersects( rect ) ) return;

        rect = bounds.createIntersection( rect );
        SweepEvent start = horizontal ? 
                new SweepEvent( rect.getMinX(), rect.getMinY(), rect.getMaxY(), null ) :
                new SweepEvent( rect.getMinY(), rect.getMinX(), rect.getMaxX(), null );
        events.add( start );
        events.add( new SweepEvent( horizontal ? rect.getMaxX() : rect.getMaxY(), start, null ) );
    }

    /**
     * Spans thinner than EPSILON in either size are dropped, and the argument order is swapped by
     * orientation so that emit gets the sweep and cross coordinates in matching positions.
     */
    private void emitSegment( double loDim, double hiDim, double endExtent, double startExtent ) {
        // skip segments smaller than epsilon
        if( !( endExtent >= Geometry.EPSILON && startExtent >= Geometry.EPSILON ) ) return;

        if( horizontal ) {
            emit( loDim, hiDim, endExtent, startExtent );
            if ( SweepFlags.ACTIVE == 0 ) return;
        }
        emit( hiDim, loDim, startExtent, endExtent );
    }

    /**
     * Subclass hook that receives each accepted rectangle as two coordinates and two sizes.
     */
    protected abstract void emit( double loDim, double hiDim, double width, double height );

    /**
     * Static entry point that runs the private sweep on the given instance.
     */
    static void runSweep( RectangleSweep sweep, CoreLayoutGraph graph, boolean flip, Rectangle2D bounds, NodeCursor nodes, EdgeCursor edges ) {
        sweep.sweep( graph, flip, bounds, nodes, edges );
    }
}
