package app.nodes;

/**
 * Port-configuration role: the fifth of the seven port handler kinds.
 */
public interface j7 {
}
