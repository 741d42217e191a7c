package app.nodes;

/**
 * Routing-settings role: paints over a route.
 */
public interface RouteOverlay {
}
