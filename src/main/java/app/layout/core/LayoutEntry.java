/*
 * Element for the arranger whose kind decides how its bounds are computed. For a rect it is the
 * segment's own bounds. For a node or edge label it is the Arranger's bounds from target and
 * extra. For a box it is the node layout of target copied into new Bounds. rank is the sort key
 * that WeightComparator uses.
 */
package app.layout.core;

import core.geom.Bounds;
import core.geom.RuleProvider;
import core.geom.Segment;
import app.layout.CoreEdgeLabelLayout;
import app.layout.CoreNodeLabelLayout;
import app.layout.NodeLayout;

class LayoutEntry implements RuleProvider {

    final static byte KIND_BOX = 0;
    final static byte KIND_RECT = 1;
    final static byte KIND_NODE = 2;
    final static byte KIND_EDGE = 3;

    Object target;
    Object extra;
    byte kind;
    int rank;
    boolean fixed;

    private final Arranger arranger;

    LayoutEntry(Arranger arranger, Object item, Object payload, byte kind,
            boolean fixed) {
        this.arranger = arranger;
        rank = 0;
        // fixed starts false and is then overwritten by the argument; rank always starts at 0.
        this.fixed = false;
        target = item;
        extra = payload;
        this.kind = kind;
        this.fixed = fixed;
    }

    public boolean isAttached() {
        return (kind == KIND_NODE) || (kind == KIND_EDGE);
    }

    public Bounds getBounds() {
        if (kind == KIND_RECT) {
            return ((Segment) target).getBounds();
        } else if (kind == KIND_EDGE) {
            return Arranger
                .boundsOf(arranger, (CoreEdgeLabelLayout) target, extra);
        } else if (kind == KIND_NODE) {
            return Arranger
                .boundsOf(arranger, (CoreNodeLabelLayout) target, extra);
        } else {
            NodeLayout bounds = Arranger.graphOf(arranger).getLayout(target);

            return new Bounds(bounds.x(), bounds.y(), bounds.width(),
                bounds.height());
        }
    }
}
