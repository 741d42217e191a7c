/*
 * Layout view that answers each lookup in two steps: it maps the given object through the host's
 * layout map to a graph node or edge, then asks the host for that element's layout.
 */
package app.layout;

import app.graph.Edge2;
import app.graph.Node2;

import java.awt.Rectangle;

class DelegatingLayoutStore implements LayoutView {
    private final LayoutHost host;

    DelegatingLayoutStore(LayoutHost host) {
        this.host = host;
    }

    public NodeLayout2 getBox(Object obj) {
        // The mapped value is cast to Node2, so an object mapped to something else throws
        // ClassCastException, and an unmapped object passes null to the host.
        return this.host.getNodeLayout((Node2) LayoutHost.getLayoutMap(this.host).get(obj));
    }

    public EdgeLayout2 getRoutes(Object obj) {
        return this.host.getEdgeLayout((Edge2) LayoutHost.getLayoutMap(this.host).get(obj));
    }

    public CoreNodeLabelLayout[] getEdgePorts(Object obj) {
        return this.host.getNodeLabelLayouts((Node2) LayoutHost.getLayoutMap(this.host).get(obj));
    }

    public CoreEdgeLabelLayout[] getNodePorts(Object obj) {
        return this.host.getEdgeLabelLayouts((Edge2) LayoutHost.getLayoutMap(this.host).get(obj));
    }

    public Rectangle getBounds() {
        return this.host.getBounds();
    }
}
