package app.layout.order.support;

import app.graph.Edge2;
import app.layout.NodeLayout2;

/**
 * A lane whose extent is the summed duration of the tasks depending on it, so each task takes a
 * share of the side after its duration; with no duration it is the side's length.
 */
class WeightedLane extends PlainLane {
    private final ViewLookup views;
    private double weight;

    WeightedLane(NodeLayout2 layout, int side, boolean fromEnd, ViewLookup views) {
        super(layout, side, fromEnd);
        this.views = views;
    }

    double extent() {
        return this.weight > 0.0 ? this.weight : super.extent();
    }

    public void addDependency(Edge2 edge) {
        super.addDependency(edge);
        this.weight += this.views.viewOf(edge).getDuration();
    }

    public void removeDependency(Edge2 edge) {
        super.removeDependency(edge);
        this.weight -= this.views.viewOf(edge).getDuration();
    }
}
