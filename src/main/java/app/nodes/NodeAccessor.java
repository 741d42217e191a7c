package app.nodes;

/**
 * Routing-settings role: reads node data for routing.
 */
public interface NodeAccessor {
}
