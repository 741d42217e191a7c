package app.layout.order.support;

import app.layout.Constraint;

/**
 * A bound entry and the room wanted before and after its position.
 */
class Conflict {
    private final BoundEntry entry;
    private final double spaceBefore;
    private final double spaceAfter;

    Conflict(BoundEntry entry, double spaceBefore, double spaceAfter) {
        this.entry = entry;
        this.spaceBefore = spaceBefore;
        this.spaceAfter = spaceAfter;
    }

    /**
     * Whether the constraint is set, not locked, and its {@link Constraint#kind()} has the code's
     * bits.
     */
    static boolean matches(Constraint constraint, byte code) {
        return constraint != null && !constraint.isLocked() && (constraint.kind() & code) != 0;
    }

    BoundEntry entry() {
        return this.entry;
    }

    double spaceBefore() {
        return this.spaceBefore;
    }

    double spaceAfter() {
        return this.spaceAfter;
    }
}
