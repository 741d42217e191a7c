/*
 * Contract for laying out a node and reporting its bounds and insets.
 */
package app.treeview;

import java.awt.geom.Rectangle2D;

import app.geom.Insets2D;
import app.nodes.GraphObject;

public abstract interface NodeDecorator {
    void layoutNode(GraphObject node2D);

    Rectangle2D getBounds(GraphObject node2D);

    Insets2D getInsets(GraphObject node2D);
}
