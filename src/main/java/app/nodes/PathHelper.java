package app.nodes;

/**
 * Routing-settings role: helps building a route path.
 */
public interface PathHelper {
}
