/*
 * Lookup that answers only for Node2 objects, returning the host's node-map entry for them and
 * null for anything else.
 */
package app.layout;

import app.graph.ChainMap;
import app.graph.Node2;

class NodeLookupFilter extends LookupBase {
    private final LayoutHost host;

    NodeLookupFilter(LayoutHost host, ChainMap map) {
        super(host, map);
        this.host = host;
    }

    Object lookup(Object obj) {
        if (obj instanceof Node2) {
            return LayoutHost.getNodeMap(host).get(obj);
        }
        return null;
    }
}
