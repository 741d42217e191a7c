package app.layout.force;

import app.graph.Node2;
import app.graph.NodeCursor;
import app.layout.CoreLayoutGraph;
import app.layout.NodeLayout2;
import app.layout.grid.GroupRules;
import app.layout.wrap.WrapState;
import core.geom.Bounds;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * The grid the graph's {@link GroupRules} put its nodes in: the columns and rows, and each node's
 * cell. Placing a direction directly lays its spans end to end, each as wide as its widest cell
 * plus margins, and centres each cell's nodes in their cell; that is refused while a pinned node
 * stands in the grid, since it may not move.
 */
class Constraints {
    private final CoreLayoutGraph layout;
    private final WrapState wrapState;
    private final Map<Node2, CellBox> cells = new HashMap<>();
    private final Span[] columns;
    private final Span[] rows;

    Constraints( CoreLayoutGraph layout, WrapState wrapState ) {
        this.layout = layout;
        this.wrapState = wrapState;
        GroupRules rules = GroupRules.find(layout);
        int columnCount = 0;
        int rowCount = 0;
        for ( NodeCursor c = layout.nodes(); c.ok(); c.advance() ) {
            int[] cell = rules.cellOf(c.node());
            if ( cell != null ) {
                columnCount = Math.max(columnCount, cell[0] + 1);
                rowCount = Math.max(rowCount, cell[1] + 1);
            }
        }
        columns = spans(columnCount, rules.getMargin());
        rows = spans(rowCount, rules.getMargin());
        Map<Long, CellBox> boxes = new HashMap<>();
        for ( NodeCursor c = layout.nodes(); c.ok(); c.advance() ) {
            int[] cell = rules.cellOf(c.node());
            if ( cell != null ) {
                long key = (long) cell[0] << 32 | cell[1];
                CellBox box = boxes.get(key);
                if ( box == null ) {
                    boxes.put(key, box = new CellBox(cell[0], cell[1], columns[cell[0]], rows[cell[1]]));
                }
                cells.put(c.node(), box);
            }
        }
    }

    private static Span[] spans( int count, double margin ) {
        Span[] spans = new Span[count];
        for ( int i = 0; i < count; i++ ) {
            spans[i] = new Span(margin, margin);
        }
        return spans;
    }

    boolean isEmpty() {
        return cells.isEmpty();
    }

    Span[] getColumns() {
        return columns;
    }

    Span[] getRows() {
        return rows;
    }

    CellBox cellOf( Node2 node ) {
        return cells.get(node);
    }

    /**
     * The box of the node's cell; null for a node outside the grid.
     */
    Bounds boundsOf( Node2 node ) {
        CellBox box = cells.get(node);
        return box == null ? null : new Bounds(box.rect().x(), box.rect().y(), box.rect().width(), box.rect().height());
    }

    /**
     * The box around all nodes.
     */
    Bounds getViewport() {
        Rectangle r = layout.getBounds();
        return new Bounds(r.x, r.y, r.width, r.height);
    }

    boolean placeHorizontal( boolean optimizePosition ) {
        return place(columns, true);
    }

    boolean placeVertical( boolean optimizePosition ) {
        return place(rows, false);
    }

    private boolean place( Span[] spans, boolean horizontal ) {
        // the low and high end of the box around each cell's nodes
        Map<CellBox, double[]> extents = new HashMap<>();
        for ( Map.Entry<Node2, CellBox> e : cells.entrySet() ) {
            if ( wrapState.isPinned(e.getKey()) ) {
                return false;
            }
            NodeLayout2 l = layout.getNodeLayout(e.getKey());
            double low = horizontal ? l.getX() : l.getY();
            double[] extent = extents.computeIfAbsent(e.getValue(), box -> new double[]{Double.MAX_VALUE, -Double.MAX_VALUE});
            extent[0] = Math.min(extent[0], low);
            extent[1] = Math.max(extent[1], low + (horizontal ? l.getWidth() : l.getHeight()));
        }
        double[] size = new double[spans.length];
        for ( Map.Entry<CellBox, double[]> e : extents.entrySet() ) {
            int i = horizontal ? e.getKey().column : e.getKey().row;
            size[i] = Math.max(size[i], e.getValue()[1] - e.getValue()[0]);
        }
        double position = 0;
        for ( int i = 0; i < spans.length; i++ ) {
            spans[i].setPosition(position);
            spans[i].setSize(size[i] + spans[i].leadMargin() + spans[i].trailMargin());
            position += spans[i].size();
        }
        // each cell's nodes move together, the box around them centred in the cell
        for ( Map.Entry<Node2, CellBox> e : cells.entrySet() ) {
            Span span = spans[horizontal ? e.getValue().column : e.getValue().row];
            double[] extent = extents.get(e.getValue());
            double shift = span.position() + span.size() / 2 - (extent[0] + extent[1]) / 2;
            NodeLayout2 l = layout.getNodeLayout(e.getKey());
            layout.setLocation(e.getKey(), l.getX() + (horizontal ? shift : 0), l.getY() + (horizontal ? 0 : shift));
        }
        return true;
    }
}
