package app.nodes;

/**
 * Routing-settings role: picks the ports of an edge.
 */
public interface PortResolver {
}
