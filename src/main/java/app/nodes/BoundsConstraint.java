/*
 * A snap constraint that pins a moved point to the anchor's y coordinate. Afterwards it accepts
 * only candidates on that horizontal line whose x differs from the anchor's.
 */
package app.nodes;

import java.awt.geom.Point2D;

import core.geom.ArrowStyle;

class BoundsConstraint extends SnapConstraint {
    boolean changed;
    private final AnchoredEditMode owner;

    BoundsConstraint(final AnchoredEditMode owner, final double distance, final SnapContext context) {
        super(distance, context);
        this.owner = owner;
    }

    public boolean accepts(final ArrowStyle location, final ArrowStyle candidate, final byte flags) {
        return this.changed && candidate.x != this.owner.getAnchor().x && candidate.y == this.owner.getAnchor().y;
    }

    public byte snap(final ArrowStyle location, final Point2D.Double point, final byte flags) {
        // changed is true only if bit 0x2 was clear on entry, so accepts rejects every candidate
        // after a snap that already carried that bit.
        this.changed = ((flags & 0x2) == 0x0);
        point.y = this.owner.getAnchor().y;
        return (byte) (0x2 | flags);
    }
}
