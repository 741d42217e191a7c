package app.nodes;

/**
 * Realizer-configuration role: keeps the overlay style of a node up to date when its
 * configuration is applied.
 */
public interface NodeOverlayPainter {
  void updateStyle(GraphObject node);
}
