package app.nodes;

/**
 * Port-configuration role: the sixth of the seven port handler kinds.
 */
public interface h {
}
