package app.layout.force;

/**
 * How much work a force layout may do: a number of iterations and a time in milliseconds.
 */
class Budget {
    private final int iterations;
    private final long millis;

    Budget( int iterations, long millis ) {
        this.iterations = iterations;
        this.millis = millis;
    }

    int getIterations() {
        return iterations;
    }

    long getMillis() {
        return millis;
    }
}
