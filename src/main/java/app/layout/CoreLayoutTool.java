package app.layout;

/**
 * Helpers that act on a laid-out graph.
 */
public class CoreLayoutTool {
}
