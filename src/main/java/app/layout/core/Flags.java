package app.layout.core;

/**
 * A global switch read by the label loops to stop after one pass; it starts off.
 */
final class Flags {
    static boolean ENABLED;

    private Flags() {
    }
}
