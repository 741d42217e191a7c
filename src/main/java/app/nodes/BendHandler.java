package app.nodes;

/**
 * Routing-settings role: handles the bends of an edge; every bundle needs one.
 */
public interface BendHandler {
}
