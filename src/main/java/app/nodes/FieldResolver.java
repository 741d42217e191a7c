/*
 * Maps edges to one reusable EdgeAccessor built once from the canvas and flags. get points that
 * accessor at the given edge and returns it, so each call changes the edge seen through earlier
 * results; keys that are not edges yield null.
 */
package app.nodes;

import a.base.DataProviderAdapter;
import app.graph.DataMap;
import app.graph.Edge2;

public class FieldResolver extends DataProviderAdapter implements DataMap {
    private EdgeAccessor delegate;

    public FieldResolver(final Canvas canvas, final boolean secondaryFlag) {
        this(canvas, true, secondaryFlag);
    }

    public FieldResolver(final Canvas canvas, final boolean primaryFlag, final boolean secondaryFlag) {
        if (canvas == null) {
            throw new NullPointerException();
        }
        this.delegate = new EdgeAccessor(canvas, primaryFlag, secondaryFlag);
    }

    public Object get(final Object o) {
        if (!(o instanceof Edge2)) {
            return null;
        }
        final Edge2 edge = (Edge2) o;
        this.delegate.edge = edge;
        return this.delegate;
    }
}
