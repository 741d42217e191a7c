package app.layout.order.support;

import app.graph.Edge2;
import app.graph.Node2;

/**
 * Finds the view of a task (an edge) and of a node.
 */
interface ViewLookup {
    TaskView viewOf(Edge2 edge);

    NodeView nodeViewOf(Node2 node);
}
