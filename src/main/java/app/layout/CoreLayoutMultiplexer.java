package app.layout;

import app.graph.DataMap;
import app.graph.NodeCursor;

/**
 * Runs the layouter that the graph's data map under {@link #SELECTOR_KEY} gives for its first node
 * that has one; without such a node it runs its own core layouter.
 */
public class CoreLayoutMultiplexer implements CoreLayoutStage {
  public static final Object SELECTOR_KEY = "CoreLayoutMultiplexer.SELECTOR_KEY";

  private CoreLayouter core;

  public void setCoreLayouter(CoreLayouter layouter) {
    this.core = layouter;
  }

  public CoreLayouter getCoreLayouter() {
    return core;
  }

  CoreLayouter select(CoreLayoutGraph graph) {
    DataMap map = graph.getDataMap(SELECTOR_KEY);
    if (map != null) {
      for (NodeCursor c = graph.nodes(); c.ok(); c.advance()) {
        Object l = map.get(c.node());
        if (l instanceof CoreLayouter) {
          return (CoreLayouter) l;
        }
      }
    }
    return core;
  }

  public boolean canLayout(CoreLayoutGraph graph) {
    CoreLayouter l = select(graph);
    return l == null || l.canLayout(graph);
  }

  public void doLayout(CoreLayoutGraph graph) {
    CoreLayouter l = select(graph);
    if (l != null) {
      l.doLayout(graph);
    }
  }
}
