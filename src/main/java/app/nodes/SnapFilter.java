/*
 * A snap constraint that asks the owning PointSnapper for the snap point it finds near a location,
 * using the owner's snap source. snap copies that point into the output and returns 3. With no
 * snap point it leaves the point unchanged and returns the incoming flags. accepts takes a
 * candidate only if it equals that snap point.
 */
package app.nodes;

import java.awt.geom.Point2D;

import core.geom.ArrowStyle;

class SnapFilter extends SnapConstraint {
    private final PointSnapper owner;

    SnapFilter(final PointSnapper owner, final double distance) {
        super(distance);
        this.owner = owner;
    }

    public boolean accepts(final ArrowStyle location, final ArrowStyle candidate, final byte flags) {
        final ArrowStyle snapped = PointSnapper.findSnapPoint(this.owner, location.x, location.y, PointSnapper.getSnapSource(this.owner));
        return snapped != null && snapped.equals(candidate);
    }

    public byte snap(final ArrowStyle location, final Point2D.Double point, final byte flags) {
        final ArrowStyle snapped = PointSnapper.findSnapPoint(this.owner, location.x, location.y, PointSnapper.getSnapSource(this.owner));
        if (snapped != null) {
            point.x = snapped.x;
            point.y = snapped.y;
            return 3;
        }
        return flags;
    }
}
