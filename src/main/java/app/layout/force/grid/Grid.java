package app.layout.force.grid;

/**
 * A square grid of the given pitch: row and column lines at its multiples, cells between them.
 */
public class Grid {
    private final double pitch;

    public Grid( double pitch ) {
        this.pitch = pitch;
    }

    public double getPitch() {
        return pitch;
    }

    /**
     * The nearest row and column lines to the point, and the cell holding it.
     */
    public Slots slotsFor( double x, double y ) {
        return new Slots(Math.round(y / pitch) * pitch, Math.round(x / pitch) * pitch,
                         (Math.floor(x / pitch) + 0.5) * pitch, (Math.floor(y / pitch) + 0.5) * pitch);
    }
}
