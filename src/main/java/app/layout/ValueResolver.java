/*
 * Map view that reads through to the delegate and, when the stored value is a RouteNode, returns
 * the resolver's result for it; any other value, including null, passes through unchanged.
 */
package app.layout;

import app.geom.RouteNode;
import app.graph.DataMap;
import app.util.DataMapAdapter;

class ValueResolver extends DataMapAdapter {
    DataMap delegate;
    private final LabelResolver resolver;

    ValueResolver(LabelResolver resolver, DataMap delegate) {
        this.resolver = resolver;
        this.delegate = delegate;
    }

    public Object get(Object obj) {
        Object obj2 = this.delegate.get(obj);
        if (obj2 instanceof RouteNode) {
            return this.resolver.resolve((RouteNode) obj2);
        }
        return obj2;
    }
}
