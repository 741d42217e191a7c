/*
 * Presents a NodeView as a NodeState by forwarding reads and the level, link and attribute setters
 * to it, while reporting a plain kind with code 4, no owner node and no boundary, and refusing
 * group and swimlane changes. It also keeps four points, one per side, built from a layout's width
 * and height on first request and cached afterwards.
 */
package app.layout.order.support;

import app.geom.Point3;
import app.graph.Edge2;
import app.graph.HullNode;
import app.graph.Node2;
import app.layout.CoreNodeHalo;
import app.layout.NodeLayout2;

final class DelegatingNode implements NodeState {
    // Properties

    final NodeView delegate;

    Point3[] points;

    // Constructors

    DelegatingNode(NodeView delegate) {
        this.delegate = delegate;
    }

    // Accessing

    public Edge2 getSource() {
        return this.delegate.getSource();
    }

    /**
     * The delegate must also implement NodeState; otherwise this cast, and the same cast in the
     * three forwarding setters below, throws ClassCastException.
     */
    public HullNode getLinkFor(Edge2 edge) {
        return ((NodeState) this.delegate).getLinkFor(edge);
    }

    public HullNode getSuccessorsList() {
        return this.delegate.getSuccessorsList();
    }

    public Node2 getContainer() {
        return this.delegate.getContainer();
    }

    public Node2 getGroup() {
        return this.delegate.getGroup();
    }

    public Node2 getParentGroup() {
        return this.delegate.getParentGroup();
    }

    public ResourceList getResources() {
        return this.delegate.getResources();
    }

    public Object getData() {
        return this.delegate.getData();
    }

    public Owner getOwnerNode() {
        return null;
    }

    public Swimlane getSwimlane() {
        return this.delegate.getSwimlane();
    }

    public int getDepth() {
        return this.delegate.getDepth();
    }

    public int getLevel() {
        return this.delegate.getLevel();
    }

    public int getOrder() {
        return this.delegate.getOrder();
    }

    public NodeKind getType() {
        return NodeKind.PLAIN;
    }

    public byte getKindCode() {
        return (byte) 4;
    }

    public NodeView getDelegate() {
        return this.delegate;
    }

    public CoreNodeHalo getBoundary() {
        return CoreNodeHalo.NONE;
    }

    // Mutating

    public void setAttributes(Resource attributes) {
        ((NodeState) this.delegate).setAttributes(attributes);
    }

    /**
     * Group and swimlane are only read through the delegate; this wrapper never replaces them and
     * throws UnsupportedOperationException instead.
     */
    public void setGroup(Node2 group) {
        throw new UnsupportedOperationException("group cannot be set");
    }

    public void setLevelIndex(int index) {
        ((NodeState) this.delegate).setLevelIndex(index);
    }

    public void setLinks(HullNode links) {
        ((NodeState) this.delegate).setLinks(links);
    }

    public void setSwimlane(Swimlane swimlane) {
        throw new UnsupportedOperationException("swimlane cannot be set");
    }

    // Points, created lazily for each side

    public Point3 getPoint(int side, NodeLayout2 layout) {
        boolean notMeta = Toggles.active;

        // The array is allocated on first use with one slot for each side 0 to 3; any other side
        // throws ArrayIndexOutOfBoundsException at the lookup below.
        if (this.points == null) {
            this.points = new Point3[4];
        }

        // Once set, a side's point is reused even if a later call passes a different layout. While
        // Toggles.active is false, each case stops after its own point: with width 40 and height
        // 20, side 0 gives (0, 40, 0), side 1 (0, 20, 40), side 2 (0, 40, 20) and side 3 (0, 20,
        // 0).
        if (this.points[side] == null) {
            switch (side) {
                case 0:
                    this.points[side] = new Point3(0.0, layout.getWidth(), 0.0);
                    if (!notMeta) {
                        break;
                    }

                case 1:
                    this.points[side] = new Point3(0.0, layout.getHeight(), layout.getWidth());
                    if (!notMeta) {
                        break;
                    }

                case 2:
                    this.points[side] = new Point3(0.0, layout.getWidth(), layout.getHeight());
                    if (!notMeta) {
                        break;
                    }

                case 3:
                    this.points[side] = new Point3(0.0, layout.getHeight(), 0.0);
                    break;

                default:
                    break;
            }
        }

        return this.points[side];
    }

    /**
     * Never builds a point: returns null before the first getPoint call and for any side not yet
     * requested.
     */
    public Point3 peekPoint(int side) {
        return this.points == null ? null : this.points[side];
    }
}
