package app.nodes;

/**
 * The bend handler of the default routing bundle.
 */
class DefaultBendHandler implements BendHandler {
}
