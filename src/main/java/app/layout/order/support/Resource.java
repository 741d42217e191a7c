package app.layout.order.support;

import app.graph.CoreYList;

/**
 * A resource and the nodes it is given to, in rank order.
 */
class Resource {
    private final CoreYList members = new CoreYList();

    CoreYList members() {
        return this.members;
    }
}
