package app.layout.force;

import app.layout.grid.Box;
import app.layout.grid.Rect;

/**
 * A cell of the grid: a column and a row.
 */
class CellBox {
    final int column;
    final int row;
    private final Span x;
    private final Span y;

    CellBox( int column, int row, Span x, Span y ) {
        this.column = column;
        this.row = row;
        this.x = x;
        this.y = y;
    }

    /**
     * The cell's box, margins included.
     */
    Rect rect() {
        return new Rect(x.position(), y.position(), x.size(), y.size());
    }

    /**
     * The cell's box inside its margins.
     */
    Box frame() {
        return new Box(x.position() + x.leadMargin(), y.position() + y.leadMargin(),
                       x.size() - x.leadMargin() - x.trailMargin(), y.size() - y.leadMargin() - y.trailMargin());
    }
}
