package app.nodes;

/**
 * Routing-settings role: filters the edges to route.
 */
public interface RouteFilter {
}
