/*
 * Holds a graph node's box by its upper-left corner (left, top) and size, with mass, damping,
 * velocity and one fixed flag. Right, bottom and centre x come from the corner and size: left 10
 * and width 40 give right 50 and centre x 30. The pinned, locked and movable answers are all read
 * from the fixed flag alone.
 */
package app.layout.force;

import app.graph.Node2;

/**
 * A layout node with its own values: the goal point (left, top) a node is pulled towards, the
 * node's size, mass and damping, and its flags.
 */
public class ForceNode implements LayoutNode {
    private final Node2 node;
    private double left;
    private double top;
    private double width;
    private double height;
    /**
     * Mass starts at 1 and damping at 0; no method here changes either.
     */
    private double mass = 1;
    private double damping;
    private Force velocity = new Force(0, 0, 0);
    private boolean fixed;

    public ForceNode( Node2 node, double left, double top, double width, double height ) {
        this.node = node;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * A new Force on each call, its z always 0, so changing it does not move the node.
     */
    public Force getBounds() {
        return new Force(left, top, 0);
    }

    public double getLeft() {
        return left;
    }

    public double getTop() {
        return top;
    }

    public double getRight() {
        return left + width;
    }

    public double getBottom() {
        return top + height;
    }

    public double getCenterX() {
        return left + width / 2;
    }

    public double getMass() {
        return mass;
    }

    public Force getVelocity() {
        return velocity;
    }

    public double getDamping() {
        return damping;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getOffsetX() {
        return 0;
    }

    public double getOffsetY() {
        return 0;
    }

    public Node2 getNode() {
        return node;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed( boolean fixed ) {
        this.fixed = fixed;
    }

    /**
     * Null: a ForceNode never has a parent, and its offsets are always 0.
     */
    public LayoutNode getParent() {
        return null;
    }

    public double getX() {
        return left;
    }

    public double getY() {
        return top;
    }

    public boolean isPinned() {
        return fixed;
    }

    public boolean isMovable() {
        return !fixed;
    }

    public boolean isLocked() {
        return fixed;
    }

    public boolean isVisible() {
        return true;
    }
}
