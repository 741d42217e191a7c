package app.layout.order.support;

/**
 * A global switch read by the task views and lane loops to stop after one pass; it starts off.
 */
final class Toggles {
    static boolean active;

    private Toggles() {
    }
}
