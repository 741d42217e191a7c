package app.graph.reduce;

/**
 * Token that opens the flag listener's constructor.
 */
final class FlagAccess {
}
