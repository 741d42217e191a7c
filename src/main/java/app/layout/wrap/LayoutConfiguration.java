package app.layout.wrap;

import app.graph.NodeList;
import app.layout.CoreLayoutGraph;

/**
 * What a layout engine does to the nodes selected for it.
 */
public interface LayoutConfiguration {
  void apply(CoreLayoutGraph graph, NodeList selected);
}
