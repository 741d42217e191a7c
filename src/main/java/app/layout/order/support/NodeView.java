package app.layout.order.support;

import app.graph.Edge2;
import app.graph.HullNode;
import app.graph.Node2;

/**
 * What the lane layout reads of a node: where it comes from, its groups, resources and lane, and
 * its place in the hierarchy.
 */
interface NodeView {
    Edge2 getSource();

    /**
     * The first cell of the node's additional edges; null when it has none.
     */
    HullNode getSuccessorsList();

    Node2 getContainer();

    Node2 getGroup();

    Node2 getParentGroup();

    ResourceList getResources();

    Object getData();

    Swimlane getSwimlane();

    int getDepth();

    int getLevel();

    int getOrder();
}
