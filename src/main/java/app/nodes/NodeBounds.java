package app.nodes;

/**
 * Realizer-configuration role: computes the bounds a node covers.
 */
public interface NodeBounds {
}
