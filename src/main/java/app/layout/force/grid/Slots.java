package app.layout.force.grid;

/**
 * The grid slots at a point: the nearest row line (a y), the nearest column line (an x) and the
 * centre of the cell holding the point.
 */
public class Slots {
    public final double rowY;
    public final double columnX;
    public final double cellX;
    public final double cellY;

    public Slots( double rowY, double columnX, double cellX, double cellY ) {
        this.rowY = rowY;
        this.columnX = columnX;
        this.cellX = cellX;
        this.cellY = cellY;
    }
}
