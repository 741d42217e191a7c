package app.layout;

import app.graph.DataMap;

/**
 * A step of a layout run over a graph, given the run's layout and port data.
 */
public interface LayoutStep {
  void layout(CoreLayoutGraph graph, DataMap layoutMap, DataMap portMap);
}
