package app.graph;

/**
 * A data map holding a length per edge.
 */
public interface EdgeLengths extends DataMap {
}
