/*
 * Copies every edge of a source layout graph into a target graph, creating one target node per
 * distinct source style and routing endpoints through a caller-supplied map from style to existing
 * target node. build calls init to set per-call state, walks the source edges, resolves both ends
 * through mapNode and copyNode, and gathers every created edge in an EdgeUpdate. reset then
 * disposes the chain map and clears the copy cache. The copies cache and the flags chain map are
 * shared by build, mapNode and copyNode within one call.
 */
package routing.sweep;

import core.geom.ArrowStyle;
import app.graph.ChainMap;
import app.graph.Edge2;
import app.graph.EdgeBinder;
import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.graph.Node2;
import app.graph.PathIndex;
import app.layout.CoreLayoutGraph;

import java.util.HashMap;
import java.util.Map;

/**
 * Package-private helper for copying nodes and edges between graphs.
 */
class NodeMapper {
    private CoreLayoutGraph source;
    private CoreLayoutGraph target;
    /**
     * Style key to existing target node, taken from the names argument of build; null means no
     * source node is redirected.
     */
    private Map mapping;
    /**
     * Cache from style to the node created for it, so source nodes sharing a style collapse to one
     * target node.
     */
    private final Map copies;
    /**
     * Marks mapped target nodes reached directly from degree-one source nodes; build reads it to
     * decide which ends of a copy get a style.
     */
    private ChainMap flags;
    private PathIndex scratch;
    private EdgeUpdate result;

    /**
     * Creates an empty node mapper.
     */
    private NodeMapper() {
        this.copies = new HashMap();
    }

    /**
     * A fresh EdgeUpdate is created here, so each build returns only the edges it created itself.
     */
    private void init(CoreLayoutGraph target, CoreLayoutGraph source, Map mapping) {
        this.source = source;
        this.target = target;
        this.mapping = mapping;
        this.result = new EdgeUpdate();
        this.flags = target.createChainMap();
        this.scratch = null;
    }

    /**
     * The chain map is disposed before target is cleared because disposal goes through target;
     * result is kept, since build returns it afterwards.
     */
    private void reset() {
        copies.clear();
        target.disposeChainMap(flags);
        scratch = null;
        source = null;
        target = null;
        mapping = null;
    }

    EdgeUpdate build(CoreLayoutGraph target, CoreLayoutGraph source, Map names, Map styles) {
        int mode = SweepFlags.ACTIVE;
        init(target, source, names);
        EdgeBinder src = null;
        EdgeBinder dst = null;
        // Binders are used only when both the SOURCE and TARGET keys hold EdgeBinder instances.
        if (target.get(LinkKeys.SOURCE) instanceof EdgeBinder &&
            target.get(LinkKeys.TARGET) instanceof EdgeBinder ) {
            src = (EdgeBinder)target.get(LinkKeys.SOURCE);
            dst = (EdgeBinder)target.get(LinkKeys.TARGET);
            if (mode != 0) {
                src = null;
                dst = null;
            }
        }
        EdgeCursor e = source.edges();
        while (e.hasNext()) {
            Edge2 edge = e.current();
            Node2 sv = mapNode(edge.getSource());
            Node2 tv = mapNode(edge.getTarget());
            Edge2 copy = target.createEdge(sv, tv);
            result.add(copy);
            if (mode != 0) return result;
            // A flagged source end was redirected to a mapped node, so the copy takes the source
            // node's style as its source style, and the binder value from styles when both are
            // present.
            if ( flags.getBool(sv) ) {
                ArrowStyle style = source.getStyle(edge.getSource());
                target.setSourceStyle(copy, style);
                if (styles != null && src != null) src.bind(copy, styles.get(style));
            }
            if ( flags.getBool(tv) ) {
                ArrowStyle t2 = source.getStyle(edge.getTarget());
                target.setTargetStyle(copy, t2);
                if (styles != null && dst != null) dst.bind(copy, styles.get(t2));
            }
            e.advance();
        }
        reset();
        return result;
    }

    /**
     * A mapped degree-one node is replaced by its mapped node directly. Any other mapped node gets
     * its own copy, joined to the mapped node by an extra edge whose target style is the key and
     * which is added to result.
     */
    private Node2 mapNode(Node2 node) {
        ArrowStyle key = source.getStyle(node);
        if (mapping != null && mapping.containsKey(key)) {
            if (node.getDegree() == 1) {
                Node2 v = (Node2)mapping.get(key);
                flags.set(v, true);
                return v;
            }
            // A key already copied reuses that node, so each mapped key gets at most one connector
            // edge per build.
            if (copies.containsKey(key)) return (Node2)copies.get(key);
            Node2 n = copyNode(node);
            Node2 map = (Node2)mapping.get(key);
            Edge2 e = target.createEdge(n, map);
            target.setTargetStyle(e, key);
            result.add(e);
            return n;
        } else {
            return copyNode(node);
        }
    }

    /**
     * setNodeKey records the style on the new node, and the style is cached so later calls return
     * the same node.
     */
    private Node2 copyNode(Node2 node) {
        ArrowStyle style = source.getStyle(node);
        if (copies.containsKey(style)) return (Node2)copies.get(style);
        Node2 n = target.createNode();
        target.setNodeKey(n, style);
        copies.put(style, n);
        return n;
    }

    NodeMapper(MapperAccess access) {
        this();
    }
}
