package app.layout.force;

/**
 * How the temperature of a force layout falls: it starts at the initial temperature and is
 * multiplied by the cooling factor after every iteration.
 */
public class Schedule {
    private final double initialTemperature;
    private final double cooling;

    public Schedule( double initialTemperature, double cooling ) {
        this.initialTemperature = initialTemperature;
        this.cooling = cooling;
    }

    public double getInitialTemperature() {
        return initialTemperature;
    }

    public double getCooling() {
        return cooling;
    }

    /**
     * The temperature after the given number of iterations.
     */
    public double temperatureAt( int iteration ) {
        return initialTemperature * Math.pow(cooling, iteration);
    }
}
