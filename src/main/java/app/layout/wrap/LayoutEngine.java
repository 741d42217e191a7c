package app.layout.wrap;

import app.graph.DataMap;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.CoreLayoutGraph;

/**
 * Applies its configuration to the nodes of a graph that the map under ConfigKeys.SELECTED_KEY
 * holds, in the order of their indices, and takes that map out of the graph. It is ready once it has a configuration; with skipLayout
 * it does nothing.
 */
public class LayoutEngine {
  private boolean skipLayout;
  private LayoutConfiguration configuration;

  public void setSkipLayout(boolean skipLayout) {
    this.skipLayout = skipLayout;
  }

  public boolean isSkipLayout() {
    return skipLayout;
  }

  public boolean isReady() {
    return configuration != null;
  }

  public void setConfiguration(LayoutConfiguration configuration) {
    this.configuration = configuration;
  }

  public LayoutConfiguration getConfiguration() {
    return configuration;
  }

  public void doLayout(CoreLayoutGraph graph) {
    DataMap selected = graph.getDataMap(ConfigKeys.SELECTED_KEY);
    if (selected == null) {
      return;
    }
    // The selection is used up by this run.
    graph.removeDataMap(ConfigKeys.SELECTED_KEY);
    if (skipLayout || configuration == null) {
      return;
    }
    java.util.List nodes = new java.util.ArrayList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
      if (selected.get(nc.node()) != null) {
        nodes.add(nc.node());
      }
    }
    final DataMap index = selected;
    java.util.Collections.sort(nodes, (a, b) -> Integer.compare(index.getInt(a), index.getInt(b)));
    configuration.apply(graph, new NodeList(nodes));
  }
}
