package app.nodes;

/**
 * Realizer-configuration role: reacts to edits of a node.
 */
public interface NodeBehavior {
}
