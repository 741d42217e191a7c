package app.nodes;

/**
 * Routing-settings role: adjusts a route after editing.
 */
public interface RouteAdjuster {
}
