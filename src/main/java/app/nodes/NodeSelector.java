package app.nodes;

/**
 * Realizer-configuration role: decides how a node is selected.
 */
public interface NodeSelector {
}
