package app.nodes;

/**
 * The path calculator of the default routing bundle.
 */
class DefaultPathCalculator implements PathCalculator {
}
