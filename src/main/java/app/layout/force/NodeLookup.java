package app.layout.force;

import java.util.HashMap;
import java.util.Map;

/**
 * The layout nodes of the objects of a force layout.
 */
public class NodeLookup {
    private final Map nodes = new HashMap();

    public void put( Object obj, LayoutNode node ) {
        nodes.put(obj, node);
    }

    /**
     * The object's layout node; null when it has none.
     */
    public LayoutNode nodeOf( Object obj ) {
        return (LayoutNode) nodes.get(obj);
    }
}
