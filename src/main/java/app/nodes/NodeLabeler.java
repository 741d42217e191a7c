package app.nodes;

/**
 * Realizer-configuration role: places a node's labels.
 */
public interface NodeLabeler {
}
