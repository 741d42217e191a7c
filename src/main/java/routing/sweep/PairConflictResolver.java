/*
 * Decides, for pairs of items reported together by a ConflictSweep, whether an EdgeEnd should be
 * blocked, and attaches ConflictTracker items to the item they were paired with. accept sorts each
 * pair into two EdgeEnds, or an EdgeEnd plus another RuleProvider. Pairs of ends are weighed by
 * attachment, level distance and path counts. An end paired with a provider is judged by its
 * edge's ConflictCounts costs together with geometric pass-through and crossing tests against
 * ports and barriers. Every tracker attached is recorded in a list that persists across calls and
 * is exposed through getAdded.
 */
package routing.sweep;

import core.geom.ArrowStyle;
import app.geom.BiAcceptor;
import core.geom.Bounds;
import app.geom.GeometryUtil;
import core.geom.RuleProvider;
import core.geom.Segment;
import app.graph.Edge2;
import app.graph.Node2;

import java.util.ArrayList;

/**
 * A BiAcceptor that resolves conflicts among pairs of EdgeEnd, BarrierNode,
 * PortEnd and ConflictTracker instances discovered during a sweep.
 */
class PairConflictResolver implements BiAcceptor {
    /**
     * Grows with every attachment and is never cleared here, so a tracker that appears in several
     * pairs is listed once per pair.
     */
    private final ArrayList added;
    private final ConflictSweep sweep;

    /**
     * Constructs a PairConflictResolver for the provided conflict sweep.
     */
    private PairConflictResolver( ConflictSweep sweep ) {
        this.sweep = sweep;
        this.added = new ArrayList();
    }

    /**
     * Returns the trackers that were attached while accepting pairs.
     */
    ArrayList getAdded() {
        // Returns the live list itself, so later accept calls keep adding to what the caller
        // holds.
        return added;
    }

    public void accept( Object a, Object b0 ) {
        int mode = SweepFlags.ACTIVE;
        EdgeEnd end = null;
        EdgeEnd end2 = null;
        RuleProvider second = null;

        // A pair is classified by whichever side is an EdgeEnd; when neither side is one, end
        // stays null and only the tracker attachment at the bottom applies.
        if( a instanceof EdgeEnd ) {
            end = ( EdgeEnd )a;
            if( b0 instanceof EdgeEnd ) {
                end2 = ( EdgeEnd )b0;
            } else {
                second = ( RuleProvider )b0;
            }
        } else if( b0 instanceof EdgeEnd ) {
            end = ( EdgeEnd )b0;
            second = ( RuleProvider )a;
        }

        if( end != null && end2 != null ) {
            // The pair is skipped if either end is already blocked, or if neither end is attached.
            if( ConflictSweep.isBlockedEnd( sweep, end ) ||
                ConflictSweep.isBlockedEnd( sweep, end2 ) ||
                !end.isAttached() && !end2.isAttached() ) {
                return;
            }

            // Two ends of the same edge lead to marking that edge's counts blocked only when it
            // has a positive overlap and the ends pass the crossesBlocker test.
            if( end.getEdge() == end2.getEdge() ) {
                ConflictCounts counts = sweep.getCounts( end.getEdge() );
                if( !( counts.getOverlap() > 0 ) || !crossesBlocker( end, end2 ) ) {
                    return;
                }
                counts.setBlocked( true );
                if( mode == 0 ) {
                    return;
                }
            }

            if( !ConflictSweep.isPairBlockable( sweep, end, end2 ) ) {
                return;
            }

            // end2 is blocked when it is attached and end is either detached or belongs to an edge
            // with more paths; for example, 3 paths against 2 selects end2.
            if( end2.isAttached() &&
                ( !end.isAttached() ||
                  ( sweep.getPaths( end.getEdge() ).length >
                    sweep.getPaths( end2.getEdge() ).length ) ) ) {
                ConflictSweep.blockEnd( sweep, end2 );
                if( mode == 0 ) {
                    return;
                }
            }

            ConflictSweep.blockEnd( sweep, end );
            if( mode == 0 ) {
                return;
            }
        }

        if( end != null && second != null ) {
            // An end paired with a provider is ignored when it is detached or already blocked.
            if( !end.isAttached() || ConflictSweep.isBlockedEnd( sweep, end ) ) {
                return;
            }
            ConflictCounts cnt = sweep.getCounts( end.getEdge() );

            if( second instanceof PortEnd ) {
                PortEnd pe = ( PortEnd )second;
                Edge2 edge = end.getEdge();

                // upCommit is true when the edge has a positive up cost, and most of the port
                // rules below require it.
                if( PortEnd.isAttached( pe ) ) {
                    boolean upCommit = cnt.getUpCost() > 0;
                    Bounds bp = pe.getReach();
                    boolean s = edge.getSource() == PortEnd.getPortNode( pe );
                    boolean t = edge.getTarget() == PortEnd.getPortNode( pe );

                    // The edge starts and ends at the port's node, so it is a loop at this port.
                    if( s && t ) {
                        if( !upCommit || !canPassThrough( end, pe, false )) {
                            return;
                        }
                        ConflictSweep.blockEnd( sweep, end );
                        if( mode == 0 ) {
                            return;
                        }
                    }

                    if( s || t ) {
                        if( !upCommit ) {
                            return;
                        }
                        // n is the edge's other endpoint, the one that does not touch the port.
                        Node2 n = s ? edge.getTarget() : edge.getSource();
                        if( !ConflictSweep.isBlockedAt( sweep, n, bp ) ) {
                            if( !canPassThrough( end, pe, false ) ) {
                                return;
                            }
                            ConflictSweep.blockEnd( sweep, end );
                            if( mode == 0 ) {
                                return;
                            }
                        }
                        if( !cnt.isLocked() ||
                            ConflictSweep.isBlockedBy( sweep, bp, end ) ) {
                            return;
                        }
                        ConflictSweep.blockEnd( sweep, end );
                        if( mode == 0 ) {
                            return;
                        }
                    }

                    int state = ConflictSweep.endpointState( sweep, edge, bp );
                    if( state == 0 ) {
                        if( !upCommit ||
                            ConflictSweep.isBlockedBy( sweep, bp, end ) ) {
                            return;
                        }
                        ConflictSweep.blockEnd( sweep, end );
                        if( mode == 0 ) {
                            return;
                        }
                    }

                    // With endpoint state 2, the end is blocked when a positive up cost meets a
                    // plain pass-through, or a positive left cost meets a pass-through into the
                    // corner.
                    if( state != 2 ||
                        ( !upCommit || !canPassThrough( end, pe, false ) ) &&
                        ( !( cnt.getLeftCost() > 0 ) ||
                          !canPassThrough( end, pe, true ) ) ) {
                        return;
                    }
                    ConflictSweep.blockEnd( sweep, end );
                    if( mode == 0 ) {
                        return;
                    }
                }

                // This is the same test using the down cost for a plain pass-through and the right
                // cost for a pass-through into the corner.
                if( ( !( cnt.getDownCost() > 0 ) || !canPassThrough( end, pe, false ) ) &&
                    ( !( cnt.getRightCost() > 0 ) || !canPassThrough( end, pe, true ) ) ) {
                    return;
                }
                ConflictSweep.blockEnd( sweep, end );
                if( mode == 0 ) {
                    return;
                }
            }
            if (second instanceof ConflictTracker ) {
                // A tracker attaches only when the edge has positive capacity.
                if ( !( cnt.getCapacity() > 0 ) ) {
                    return;
                }
                added.add( second );
                (( ConflictTracker )second).attach( end );
                if( mode == 0 ) {
                    return;
                }
            }
            // A barrier blocks the end only when the edge's adjust count is positive and the end's
            // segment crosses the barrier node.
            if( !( second instanceof BarrierNode ) || !( cnt.getAdjust() > 0 ) ||
                !crossesBarrier( end, ( BarrierNode )second ) ) {
                return;
            }

            ConflictSweep.blockEnd( sweep, end );
            if( mode == 0 ) {
                return;
            }
        }

        // Pairs with no EdgeEnd come here directly; each tracker in the pair attaches to the other
        // item and is recorded.
        if( a instanceof ConflictTracker ) {
            added.add( a );
            (( ConflictTracker )a).attach( ( RuleProvider )b0 );
        }
        if( b0 instanceof ConflictTracker ) {
            added.add( b0 );
            (( ConflictTracker )b0).attach( ( RuleProvider )a );
        }
    }

    /**
     * Levels at most one apart count as the same level, so levels 4 and 5 match but 4 and 6 do
     * not.
     */
    private boolean isSameLevel( EdgeEnd a, EdgeEnd b ) {
        return Math.abs( EdgeEnd.levelOf( a ) - EdgeEnd.levelOf( b ) ) <= 1;
    }

    /**
     * True only when the two ends are at least two levels apart, their segments share a style
     * point, and that point blocks none of the four segment endpoints.
     */
    private boolean crossesBlocker( EdgeEnd a, EdgeEnd b ) {
        if( isSameLevel( a, b ) ) {
            return false;
        }
        Segment sa = EdgeEnd.segmentOf( a );
        Segment sb = EdgeEnd.segmentOf( b );
        ArrowStyle shared = Segment.styleBetween( sa, sb );

        if ( shared == null ) {
            return false;
        }

        return !ConflictSweep.isPointBlocked( sweep, shared, sa.getStart() ) &&
                !ConflictSweep.isPointBlocked( sweep, shared, sa.getEnd() ) &&
                !ConflictSweep.isPointBlocked( sweep, shared, sb.getStart() ) &&
                !ConflictSweep.isPointBlocked( sweep, shared, sb.getEnd() );
    }

    /**
     * For a locked source or target end at the port's node, the tracker decides the result: the
     * segment check must fail while the edge check passes. Otherwise, overlapping the port's reach
     * is enough. With inToCorner set, overlapping the port's bounds also passes, unless the edge
     * has degree 2 in the sweep and ends at the port node.
     */
    private boolean canPassThrough( EdgeEnd end, PortEnd pe, boolean inToCorner ) {
        Edge2 edge = end.getEdge();
        Node2 n = pe.getNode();
        Segment s = end.getSegment();

        if( ConflictSweep.isSourceLocked( sweep, end ) &&
            n == edge.getSource() ) {
            return !ConflictSweep.getTracker( sweep ).checkSegment( edge, s,
                        true ) &&
                   ConflictSweep.getTracker( sweep ).checkEdge( edge, true );
        }

        if( ConflictSweep.isTargetLocked( sweep, end ) &&
            n == edge.getTarget() ) {
            return !ConflictSweep.getTracker( sweep).checkSegment( edge, s,
                        false) &&
                   ConflictSweep.getTracker( sweep ).checkEdge( edge, false);
        }

        if( s.overlaps( pe.getReach() ) ) {
            return true;
        }

        if( inToCorner && s.overlaps( pe.getBounds() ) ) {
            return sweep.getDegree( edge ) != 2 ||
                   ( n != edge.getSource() && n != edge.getTarget() );
        }

        return false;
    }

    /**
     * The crossing test uses the sweep's own tolerance.
     */
    private boolean crossesBarrier( EdgeEnd end, BarrierNode barrier ) {
        return GeometryUtil.crossesOn(
            barrier.getNode(),
            end.getSegment(),
            sweep.tolerance );
    }

    PairConflictResolver( ConflictSweep sweep, AccessMarker marker ) {
        this( sweep );
    }
}
