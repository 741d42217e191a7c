package app.nodes;

/**
 * Options of handle creation.
 */
public class HandleOptions {
}
