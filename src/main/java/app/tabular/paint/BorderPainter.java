/*
 * Draws the outline of a table column cell as one closed path and strokes it with the given
 * graphics. The path reuses the GeneralPath held by the cell's Outline. Its height comes from the
 * outline's top and bottom, and its width from the node bounds. Arrow tips are added when the
 * outline has them, and the last column of a group gets only a right-hand tip. getStyle picks the
 * column style or the selection style from the column's hidden flag.
 */
package app.tabular.paint;

import app.nodes.GraphObject;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * 底层边框
 * <p />
 * 用于绘制单元格底层的边框
 */
final class BorderPainter extends AbstractPainter {

    private BorderPainter() {
        super(null);
    }

    BorderPainter(PaintContextWrapper tag) {
        this();
    }

    void paint(GraphObject no, Graphics2D g, boolean highlighted) {
        final Outline o = getOutline(no);
        Rectangle2D bounds = PainterUtils.getBounds(no);
        final double x = bounds.getX();
        final double maxX = x + bounds.getWidth(); //right end
        final double y = o.top; //top start
        final double maxY = o.bottom; //bottom end

        //append geometry
        final GeneralPath path = o.path;
        path.reset();
        // The path starts at the bottom-right corner, so the final closePath returns to it.
        path.moveTo((float)maxX, (float)maxY);
        path.lineTo((float)x,    (float)maxY);
        // A last column gets a plain left edge with no inward notch.
        if (isLastColumn(no)) {
            path.lineTo((float)x, (float)y);
            path.lineTo((float)maxX, (float)y);
            //check for arrow tips
            if (o.hasArrow) {
                // The tip points right from the right edge. For example, with maxX 60, top 0,
                // arrowWidth 4 and arrowHeight 8, the path goes to (64, 4) and then back to (60,
                // 8).
                path.lineTo((float)(maxX + o.arrowWidth), (float)(y + o.arrowHeight * 0.5));
                path.lineTo((float)maxX, (float)(y + o.arrowHeight));
            } else {
                //border complete
                path.closePath();
                g.draw(path);
                return;
            }
        } else {
            //check for arrow tips
            if (o.hasArrow) {
                // For other columns, the left edge gets an inward notch and the right edge gets an
                // outward tip of the same size, so neighbouring cells fit together.
                double middleY = (y + o.arrowHeight * 0.5);
                double bottY = (y + o.arrowHeight);
                path.lineTo((float)x, (float)bottY);
                path.lineTo((float)(x + o.arrowWidth), (float)middleY);
                path.lineTo((float)x, (float)y);
                path.lineTo((float)maxX, (float)y);
                path.lineTo((float)(maxX + o.arrowWidth), (float)middleY);
                path.lineTo((float)maxX, (float)bottY);
            } else {
                path.lineTo((float)x, (float)y);
                path.lineTo((float)maxX, (float)y);
            }
        }
        
        //border complete
        path.closePath();
        g.draw(path);
    }
    
    NodePainter getStyle(GraphObject o) {
    
        // A hidden column is treated as selected and gets the selection style key.
        boolean selected = PainterUtils.getColumn(o).isHidden();
        return PainterUtils.lookupStyle(o,
            selected ? "y.view.tabular.TableNodePainter.COLUMN_SELECTION_STYLE"
                     : "y.view.tabular.TableNodePainter.COLUMN_STYLE");
    }
    
    /**
     * True only when the column's direct parent is a Group and the column is at its last index.
     * Columns nested under another column always give false.
     */
    private static boolean isLastColumn(GraphObject no) {
        Column col = PainterUtils.getColumn(no);
        return col.getParent() instanceof Group && col.getIndex() == col.getParent().getColumnCount() - 1;
    }
}
