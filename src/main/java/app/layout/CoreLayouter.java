package app.layout;

/**
 * Computes a layout of a graph: node boxes and edge routes.
 */
public interface CoreLayouter {
  boolean canLayout(CoreLayoutGraph graph);

  void doLayout(CoreLayoutGraph graph);

  /**
   * The default data key of a layout run's anchor data.
   */
  Object DEFAULT = "app.layout.CoreLayouter.DEFAULT";
}
