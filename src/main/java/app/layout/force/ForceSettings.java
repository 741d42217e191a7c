package app.layout.force;

/**
 * Settings of a force layout: how far a node may move in one pass and what share of its way to
 * the goal it moves.
 */
public class ForceSettings {
    private double displacementLimit = 10;
    private double delta = 0.5;

    public double getDisplacementLimit() {
        return displacementLimit;
    }

    public void setDisplacementLimit( double displacementLimit ) {
        this.displacementLimit = displacementLimit;
    }

    public double getDelta() {
        return delta;
    }

    public void setDelta( double delta ) {
        this.delta = delta;
    }
}
