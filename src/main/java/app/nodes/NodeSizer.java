package app.nodes;

/**
 * Realizer-configuration role: fits a node's size to its content.
 */
public interface NodeSizer {
}
