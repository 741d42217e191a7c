package app.nodes;

/**
 * Routing-settings role: constrains the route of an edge.
 */
public interface RouteConstraints {
}
