package app.nodes;

/**
 * Routing-settings role: finds an edge route.
 */
public interface RouteFinder {
}
