package app.layout.order.support;

/**
 * The working time of a task: a position is working time unless it falls into one of the breaks
 * (half-open intervals [from, to)).
 */
class Calendar {
    private final double[][] breaks;

    Calendar(double[][] breaks) {
        this.breaks = breaks;
    }

    boolean isWorking(double position) {
        for (int i = 0; i < breaks.length; i++) {
            if (position >= breaks[i][0] && position < breaks[i][1]) {
                return false;
            }
        }
        return true;
    }
}
