package app.nodes;

/**
 * Port-configuration role: the second of the seven port handler kinds.
 */
public interface uT {
}
