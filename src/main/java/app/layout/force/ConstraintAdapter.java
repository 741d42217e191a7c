/*
 * Applies grid-based forces to a layout node. Each phase builds a new Grid from the context's
 * schedule and looks up the slots at the x and y of the node's bounds. It then passes those slots
 * to the row, cell and column steps, in that order, on the same accumulator.
 */
package app.layout.force;

import app.layout.force.grid.Grid;
import app.layout.force.grid.Slots;

/**
 * Applies grid forces to a node, based on the grid slots at the node's position.
 */
class ConstraintAdapter extends ForceBase {

    private final ForceGroup owner;

    private ConstraintAdapter( ForceGroup owner ) {
        super(owner, null);
        this.owner = owner;
    }

    ConstraintAdapter( ForceGroup owner, LayoutMarker marker ) {
        this(owner);
    }

    @Override
    protected void applyPhase( LayoutNode p, ForceContext ctx, Accumulator c ) {
        final Force forceVal = p.getBounds();

        Grid g = GridFactory.create(ctx.getSchedule());

        Slots slots = g.slotsFor(forceVal.x(), forceVal.y());

        applyRows(p, c, slots, forceVal);
        applyCells(p, c, g, slots, forceVal);
        applyColumns(p, c, g, slots, forceVal);
    }
}
