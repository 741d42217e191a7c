package app.graph;

/**
 * A data map keyed by nodes.
 */
public interface ChainMap extends DataMap {
}
