package app.nodes;

/**
 * Where a model's current view comes from.
 */
public interface ViewSource {
}
