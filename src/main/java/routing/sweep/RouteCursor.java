/*
 * Holds per-edge routing state for an EdgeRouter: a fixed owner and index, a HullNode cursor that
 * starts from owner.hullFor(edge) and can be replaced, and a weight. Static accessors read and
 * write these fields, and flushCursor passes the current cursor to the owner's flush.
 */
package routing.sweep;

import app.graph.Edge2;
import app.graph.HullNode;

/**
 * Per-edge state held for an edge router: an index, a hull cursor and a weight.
 */
class RouteCursor {
    private final EdgeRouter owner;
    private final int index;
    private HullNode cursor;
    /**
     * Defaults to 0.0 until setWeight is called.
     */
    private double weight;

    private RouteCursor(Edge2 edge, EdgeRouter owner, int index) {
        this.owner = owner;
        this.index = index;
        this.cursor = owner.hullFor(edge);
    }

    private void flush() {
        owner.flush(cursor);
    }

    RouteCursor(Edge2 edge, EdgeRouter owner, int index, CursorAccess access) {
        this(edge, owner, index);
    }

    /**
     * Returns the stored value so the call can be used inside an expression.
     */
    static double setWeight(RouteCursor entry, double weight) {
        entry.weight = weight;
        return weight;
    }

    static double getWeight(RouteCursor entry) {
        return entry.weight;
    }

    static int getIndex(RouteCursor entry) {
        return entry.index;
    }

    /**
     * Replaces the cursor that a later flushCursor hands to the owner.
     */
    static HullNode setCursor(RouteCursor entry, HullNode cursor) {
        entry.cursor = cursor;
        return cursor;
    }

    static EdgeRouter getOwner(RouteCursor entry) {
        return entry.owner;
    }

    static void flushCursor(RouteCursor entry) {
        entry.flush();
    }
}
