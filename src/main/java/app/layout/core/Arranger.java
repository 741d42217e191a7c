package app.layout.core;

import app.graph.Node2;
import app.layout.CoreEdgeLabelLayout;
import app.layout.CoreLayoutGraph;
import app.layout.CoreNodeLabelLayout;
import core.geom.Bounds;
import core.geom.RuleProvider;
import core.geom.Segment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the entries of a graph that can stand without overlapping: nodes, free rectangles and
 * labels, each with a rank. Fixed entries always stand; the others are taken by descending rank
 * (WeightComparator) and kept when they meet no entry kept before them. A label entry may carry a
 * payload with the box it would take (a RuleProvider); without one its current box counts.
 */
class Arranger {
    private final CoreLayoutGraph graph;
    private final List entries = new ArrayList();

    Arranger(CoreLayoutGraph graph) {
        this.graph = graph;
    }

    static CoreLayoutGraph graphOf(Arranger arranger) {
        return arranger.graph;
    }

    static Bounds boundsOf(Arranger arranger, CoreEdgeLabelLayout label, Object extra) {
        return extra instanceof RuleProvider ? ((RuleProvider) extra).getBounds() : label.getBox();
    }

    static Bounds boundsOf(Arranger arranger, CoreNodeLabelLayout label, Object extra) {
        return extra instanceof RuleProvider ? ((RuleProvider) extra).getBounds() : label.getBox();
    }

    LayoutEntry addNode(Node2 node, int rank, boolean fixed) {
        return add(new LayoutEntry(this, node, null, LayoutEntry.KIND_BOX, fixed), rank);
    }

    LayoutEntry addRect(Segment rect, int rank, boolean fixed) {
        return add(new LayoutEntry(this, rect, null, LayoutEntry.KIND_RECT, fixed), rank);
    }

    LayoutEntry addLabel(CoreNodeLabelLayout label, Object candidate, int rank, boolean fixed) {
        return add(new LayoutEntry(this, label, candidate, LayoutEntry.KIND_NODE, fixed), rank);
    }

    LayoutEntry addLabel(CoreEdgeLabelLayout label, Object candidate, int rank, boolean fixed) {
        return add(new LayoutEntry(this, label, candidate, LayoutEntry.KIND_EDGE, fixed), rank);
    }

    private LayoutEntry add(LayoutEntry entry, int rank) {
        entry.rank = rank;
        entries.add(entry);
        return entry;
    }

    /**
     * The entries that stand, fixed ones first, then the others by descending rank (in the order
     * added among equals).
     */
    List arrange() {
        List kept = new ArrayList();
        List free = new ArrayList();
        for (int i = 0; i < entries.size(); i++) {
            LayoutEntry e = (LayoutEntry) entries.get(i);
            if (e.fixed) {
                kept.add(e);
            } else {
                free.add(e);
            }
        }
        Collections.sort(free, new WeightComparator(this));
        for (int i = 0; i < free.size(); i++) {
            LayoutEntry e = (LayoutEntry) free.get(i);
            Bounds b = e.getBounds();
            boolean meets = false;
            for (int k = 0; k < kept.size() && !meets; k++) {
                Bounds o = ((LayoutEntry) kept.get(k)).getBounds();
                meets = b.x < o.getMaxX() && o.x < b.getMaxX() && b.y < o.getMaxY() && o.y < b.getMaxY();
            }
            if (!meets) {
                kept.add(e);
            }
        }
        return kept;
    }
}
