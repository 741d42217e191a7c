package app.nodes;

/**
 * Routing-settings role: styles a routed edge.
 */
public interface EdgeStyler {
}
