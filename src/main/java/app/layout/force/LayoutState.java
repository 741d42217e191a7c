/*
 * Bundles what a grid placement run reads: the graph, its wrap state and its constraints, all set
 * at construction and never replaced; extents reach the graph and the grid cells through it.
 */
package app.layout.force;

import app.layout.CoreLayoutGraph;
import app.layout.wrap.WrapState;

/**
 * A grid placement run: the graph, its wrap state and its grid constraints.
 */
class LayoutState {
    private final CoreLayoutGraph graph;
    private final WrapState wrapState;
    private final Constraints constraints;

    LayoutState( CoreLayoutGraph graph, WrapState wrapState, Constraints constraints ) {
        this.graph = graph;
        this.wrapState = wrapState;
        this.constraints = constraints;
    }

    CoreLayoutGraph getGraph() {
        return graph;
    }

    WrapState getWrapState() {
        return wrapState;
    }

    Constraints getConstraints() {
        return constraints;
    }
}
