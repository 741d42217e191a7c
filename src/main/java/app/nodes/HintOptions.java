package app.nodes;

/**
 * Options of a canvas rendering hint.
 */
public class HintOptions {
}
