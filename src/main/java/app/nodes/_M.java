package app.nodes;

/**
 * Port-configuration role: the fourth of the seven port handler kinds.
 */
public interface _M {
}
