package app.graph.reduce;

/**
 * Token that opens the change listener's constructor.
 */
final class ListenerAccess {
}
