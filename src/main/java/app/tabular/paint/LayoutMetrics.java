/*
 * Declares what the table painter needs from one layout direction: a child's length, offset,
 * insets and index, a parent's children, inset lookup by position, measures derived from insets,
 * and the totals and defaults for the whole table.
 */
package app.tabular.paint;

import core.geom.Insets2;
import app.graph.Node2;
import app.nodes.Canvas;

import java.util.Collection;

/**
 * This interface encapsulates several requirements of the table node painter.
 */
interface LayoutMetrics {
    
    double getLength(Object child);
    void setLength(Object child, double len);
    
    double getOffset(Object child);
    
    Insets2 getInsets(Object child);
    
    int getIndex(Object child);
    
    Collection getChildren(Object parent);

    Insets2 insetsAt(double x, double y);
    
    double measure(Insets2 insets);
    double getStart(Insets2 insets);
    double getEnd(Insets2 insets);
    double getMinimum(Insets2 insets);

    double getTotal();
    double getDefault();
    double measureRow(Canvas g, Node2 node);
    
    Collection getAll();
    
    Insets2 getInsetsOf(Object grid);
}
