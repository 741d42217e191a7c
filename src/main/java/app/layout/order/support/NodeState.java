package app.layout.order.support;

import app.graph.Edge2;
import app.graph.HullNode;

/**
 * A node view the lane layout also writes to: links per edge, attributes and the level index.
 */
interface NodeState extends NodeView {
    HullNode getLinkFor(Edge2 edge);

    void setAttributes(Resource attributes);

    void setLevelIndex(int index);

    void setLinks(HullNode links);
}
