/*
 * Visitor that appends each visited node, in visit order, to the NodeList supplied by the caller,
 * which keeps and later reads it.
 */
package app.treeview;

import app.graph.Node2;
import app.graph.NodeList;

class NodeCollector implements NodeVisitor {
    private final NodeList nodesToBeRemoved;
    private final NodePainterRegistry registry;

    NodeCollector(NodePainterRegistry registry, NodeList nodes) {
        this.registry = registry;
        this.nodesToBeRemoved = nodes;
    }

    public void visitNode(Node2 node) {
        this.nodesToBeRemoved.add(node);
    }
}
