package app.nodes;

/**
 * Port-configuration role: the third of the seven port handler kinds.
 */
public interface dg {
}
