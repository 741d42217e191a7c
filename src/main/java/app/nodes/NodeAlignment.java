package app.nodes;

/**
 * Realizer-configuration role: aligns a node on the grid.
 */
public interface NodeAlignment {
}
