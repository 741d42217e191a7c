package app.nodes;

/**
 * Port-configuration role: the first of the seven port handler kinds.
 */
public interface u4 {
}
