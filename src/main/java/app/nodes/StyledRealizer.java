package app.nodes;

/**
 * A realizer whose look comes from a style, so swapping it changes the node even with the same
 * label text.
 */
public interface StyledRealizer {
}
