package app.layout.order.support;

/**
 * A bound at a position (value) set by a task.
 */
class Bound {
    final double value;
    final Object task;

    Bound(double value, Object task) {
        this.value = value;
        this.task = task;
    }
}
