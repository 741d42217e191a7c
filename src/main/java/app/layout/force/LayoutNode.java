/*
 * Getter-only view that the force code uses for a node: bounds and velocity as Force values, edge
 * and center coordinates, size, offsets, mass, damping, its Node2, its parent, and the fixed,
 * pinned, movable, locked and visible flags.
 */
package app.layout.force;

import app.graph.Node2;

/**
 * A node dimension/layout class that supports the layout implementations.
 */
public interface LayoutNode {

    Force getBounds();

    double getLeft();

    double getTop();

    double getRight();

    double getBottom();

    double getCenterX();

    double getMass();

    Force getVelocity();

    double getDamping();

    double getWidth();

    double getHeight();

    double getOffsetX();

    double getOffsetY();

    Node2 getNode();

    boolean isFixed();

    LayoutNode getParent();

    double getX();

    double getY();

    boolean isPinned();

    boolean isMovable();

    boolean isLocked();

    boolean isVisible();
}
