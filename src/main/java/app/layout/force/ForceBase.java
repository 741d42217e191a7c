package app.layout.force;

import app.layout.force.grid.Grid;
import app.layout.force.grid.Slots;

/**
 * A force source of a group, applied in phases by the subclass. It joins its group when made; its
 * pulls toward the grid are the distance times the settings' delta (all of it without settings).
 */
abstract class ForceBase implements ForceSource {
    private final double strength;

    protected ForceBase( ForceGroup owner, ForceSettings settings ) {
        this.strength = settings == null ? 1.0 : settings.getDelta();
        owner.add(this);
    }

    public Force compute( LayoutNode node, ForceContext context, Accumulator acc ) {
        applyPhase(node, context, acc);
        return acc;
    }

    protected abstract void applyPhase( LayoutNode p, ForceContext ctx, Accumulator c );

    /**
     * Pulls the point to the nearest row line.
     */
    protected void applyRows( LayoutNode p, Accumulator c, Slots slots, Force at ) {
        c.add(new Force(0, (slots.rowY - at.y()) * strength, 0));
    }

    /**
     * Pulls the point to the centre of its cell.
     */
    protected void applyCells( LayoutNode p, Accumulator c, Grid g, Slots slots, Force at ) {
        c.add(new Force((slots.cellX - at.x()) * strength, (slots.cellY - at.y()) * strength, 0));
    }

    /**
     * Pulls the point to the nearest column line.
     */
    protected void applyColumns( LayoutNode p, Accumulator c, Grid g, Slots slots, Force at ) {
        c.add(new Force((slots.columnX - at.x()) * strength, 0, 0));
    }
}
