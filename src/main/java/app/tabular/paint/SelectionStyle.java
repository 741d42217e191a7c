/*
 * A NodePainter whose colors and strokes come from the node itself. Every choice depends on
 * whether the node is a Table whose grid has at least one positive inset; any other object counts
 * as having none. With insets, the fill color and stroke are used and the border stroke and
 * highlight fill are null. Without insets, the border stroke and highlight fill are used instead.
 * Both border colors always come from the node's line color.
 */
package app.tabular.paint;

import core.geom.Insets2;
import app.nodes.GraphObject;
import app.nodes.PenStroke;

import java.awt.Color;
import java.awt.Stroke;

/**
 * Implementation of NodePainter that derives its values from the node.
 */
class SelectionStyle implements NodePainter {
    
    private final boolean widen;
    
    SelectionStyle(boolean widen) {
        this.widen = widen;
    }
    
    public Stroke getStroke(GraphObject o) {
        if (hasInsets(o)) {
            return createStroke(o);
        } else {
            return null;
        }
    }
    
    public Color getColor(GraphObject o) {
        if (hasInsets(o)) {
            return o.getFillColor();
        } else {
            return null;
        }
    }
        
    public Color getBorderColor(GraphObject o) {
        return o.getLineColor();
    }

    public Stroke getBorderStroke(GraphObject o) {
        if (hasInsets(o)) {
            return null;
        } else {            
            return createStroke(o);
        }
    }
    
    public Color getHighlightColor(GraphObject o) {
        if (hasInsets(o)) {
            return null;
        } else {
            return o.getFillColor(); 
        }
    }
    
    public Color getHighlightBorderColor(GraphObject o) {
        return o.getLineColor();
    }
    
    /**
     * When widen is set, the width is rounded up and 2 is added, and the dash is kept. For
     * example, a width of 1.5 becomes 4.
     */
    private Stroke createStroke(GraphObject o) {
        PenStroke p = o.getPenStroke();
        if (widen) {
            return PenStroke.create((int)Math.ceil(p.getLineWidth()) + 2, p.getDash());
        } else {
            return p;
        }
    }

    /**
     * Null insets, or insets that are all zero or negative, count as no insets.
     */
    private boolean hasInsets(GraphObject o) {
        Insets2 insets = getInsets(o);
        return insets != null && (insets.left > 0 || insets.top > 0 || insets.right > 0 || insets.bottom > 0);
    }
    
    private Insets2 getInsets(GraphObject o) {
        if (o instanceof Table) {
            return ((Table)o).getGrid().getInsets();
        } else {
            return null;
        }
    }
}
