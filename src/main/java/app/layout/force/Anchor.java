package app.layout.force;

import app.graph.DataMap;
import app.layout.wrap.WrapState;
import app.util.DataMapAdapter;

/**
 * A filter taking the marked nodes and the pinned ones: the nodes a placement is anchored to.
 */
class Anchor extends DataMapAdapter {
    private final WrapState wrapState;
    private final DataMap marks;

    Anchor( WrapState wrapState, DataMap marks ) {
        this.wrapState = wrapState;
        this.marks = marks;
    }

    public boolean getBool( Object key ) {
        return marks.getBool(key) || wrapState.isPinned((app.graph.Node2) key);
    }
}
