package app.nodes;

/**
 * Realizer-configuration role: routes the edges at a node.
 */
public interface NodeRouter {
}
