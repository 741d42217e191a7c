package app.nodes;

/**
 * Routing-settings role: assigns a style to an edge.
 */
public interface StyleAssigner {
}
