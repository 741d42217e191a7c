package app.nodes;

/**
 * Port-configuration role: the seventh of the seven port handler kinds.
 */
public interface aR {
}
