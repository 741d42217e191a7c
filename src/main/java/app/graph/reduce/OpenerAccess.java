package app.graph.reduce;

/**
 * Token that opens the connection opener's constructor.
 */
final class OpenerAccess {
}
