package app.layout.core;

import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;

/**
 * The graph of label candidates, a node each, with an edge between two that conflict.
 */
class ConflictGraph extends Graph2 {
    void addNode(Node2 node) {
        reInsertNode(node);
    }

    void addEdge(Edge2 edge) {
        reInsertEdge(edge);
    }

    /**
     * The edge between the two nodes in either direction; null if none.
     */
    Edge2 edgeBetween(Node2 first, Node2 second) {
        return first.findEdge(second);
    }
}
