package app.nodes;

/**
 * Realizer-configuration role: supplies preferred node sizes.
 */
public interface NodeSizeProvider {
}
