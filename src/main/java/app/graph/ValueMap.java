package app.graph;

/**
 * A map of values for nodes, edges or any other keys.
 */
public interface ValueMap extends ChainMap, EdgeMap {
}
