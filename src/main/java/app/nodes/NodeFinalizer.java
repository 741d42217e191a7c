package app.nodes;

/**
 * Realizer-configuration role: runs when a node's realizer is disposed.
 */
public interface NodeFinalizer {
}
