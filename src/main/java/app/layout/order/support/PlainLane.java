package app.layout.order.support;

import app.graph.Edge2;
import app.graph.EdgeUpdate;
import app.layout.NodeLayout2;
import core.geom.ArrowStyle;

/**
 * A lane along one side of a node box (0 top, 1 right, 2 bottom, 3 left). Positions in the lane run
 * from 0 to its extent, the side's length here, and are mapped onto the side; a lane built from
 * the end counts them from the side's far end. It spans [start, finish] and keeps the edges that
 * depend on it.
 */
class PlainLane implements LaneTiming {
    final NodeLayout2 layout;
    final int side;
    final boolean fromEnd;
    private final double extent;
    private final EdgeUpdate dependencies = new EdgeUpdate();
    private double start;
    private double finish;

    PlainLane(NodeLayout2 layout, int side, boolean fromEnd) {
        this(layout, side, (side & 1) == 1 ? layout.getHeight() : layout.getWidth(), fromEnd);
    }

    PlainLane(NodeLayout2 layout, int side, double extent, boolean fromEnd) {
        this.layout = layout;
        this.side = side;
        this.extent = extent;
        this.fromEnd = fromEnd;
        this.finish = extent;
    }

    double extent() {
        return this.extent;
    }

    public void addDependency(Edge2 edge) {
        this.dependencies.add(edge);
    }

    public void removeDependency(Edge2 edge) {
        this.dependencies.remove(edge);
    }

    public void setFinish(double finish) {
        this.finish = finish;
    }

    public void setStart(double start) {
        this.start = start;
    }

    public EdgeUpdate getDependencies() {
        return this.dependencies;
    }

    public double getFinish() {
        return this.finish;
    }

    public double getLength() {
        return this.finish - this.start;
    }

    public double getStart() {
        return this.start;
    }

    public int getCount() {
        return this.dependencies.size();
    }

    /**
     * Widens the span to hold the position and gives its point.
     */
    public ArrowStyle expand(double position) {
        this.start = Math.min(this.start, position);
        this.finish = Math.max(this.finish, position);
        return resolve(position);
    }

    /**
     * The point of a lane position on the node's side, relative to the box's upper-left corner.
     */
    public ArrowStyle resolve(double position) {
        double sideLength = (this.side & 1) == 1 ? this.layout.getHeight() : this.layout.getWidth();
        double extent = extent();
        double along = extent == 0.0 ? 0.0 : position * sideLength / extent;
        if (this.fromEnd) {
            along = sideLength - along;
        }
        switch (this.side & 3) {
            case 0:
                return new ArrowStyle(along, 0.0);
            case 1:
                return new ArrowStyle(this.layout.getWidth(), along);
            case 2:
                return new ArrowStyle(along, this.layout.getHeight());
            default:
                return new ArrowStyle(0.0, along);
        }
    }

    public double clampHigh(double position) {
        return Math.min(position, this.finish);
    }

    public double clampLow(double position) {
        return Math.max(position, this.start);
    }
}
