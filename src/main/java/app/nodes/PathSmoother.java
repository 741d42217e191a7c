package app.nodes;

/**
 * Routing-settings role: smooths a found route.
 */
public interface PathSmoother {
}
