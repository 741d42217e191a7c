package app.graph.reduce;

/**
 * Token that opens the node state's constructor.
 */
final class StateAccess {
}
