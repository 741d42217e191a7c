package app.layout.force;

/**
 * A column or row of the grid: its position and size, the margins kept inside it at its start and
 * end, and a size asked for instead of the nodes' own (the alternative size).
 */
class Span {
    private double position;
    private double size;
    private double altSize;
    private final double leadMargin;
    private final double trailMargin;

    Span( double leadMargin, double trailMargin ) {
        this.leadMargin = leadMargin;
        this.trailMargin = trailMargin;
    }

    double position() {
        return position;
    }

    void setPosition( double position ) {
        this.position = position;
    }

    double size() {
        return size;
    }

    void setSize( double size ) {
        this.size = size;
    }

    double altSize() {
        return altSize;
    }

    void setAltSize( double altSize ) {
        this.altSize = altSize;
    }

    double leadMargin() {
        return leadMargin;
    }

    double trailMargin() {
        return trailMargin;
    }
}
