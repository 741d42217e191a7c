package app.nodes;

/**
 * Realizer-configuration role: gives the outline shape of a node.
 */
public interface NodeShape {
}
