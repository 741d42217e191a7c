package app.nodes;

/**
 * Routing-settings role: computes the path of an edge; every bundle needs one.
 */
public interface PathCalculator {
}
