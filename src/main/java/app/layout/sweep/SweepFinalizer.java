package app.layout.sweep;

import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.layout.CoreLayoutGraph;
import app.layout.CoreLayouter;
import app.layout.EdgeLayout2;
import app.layout.LayoutKeys;
import app.graph.CoreYList;
import core.geom.ArrowStyle;

/**
 * Makes edges straight after the sweep: bends are dropped and the ends set to the edge's ports
 * (the {@link LayoutKeys} maps), else to the node centres. Edges flagged true in the edge map
 * under the key keep their bends.
 */
public class SweepFinalizer implements CoreLayouter {
  private Object key;

  public void setKey(Object key) {
    this.key = key;
  }

  public boolean canLayout(CoreLayoutGraph graph) {
    return true;
  }

  public void doLayout(CoreLayoutGraph graph) {
    DataMap keep = key == null ? null : graph.getDataMap(key);
    DataMap sources = graph.getDataMap(LayoutKeys.SOURCE_PORTS);
    DataMap targets = graph.getDataMap(LayoutKeys.TARGET_PORTS);
    for (EdgeCursor c = graph.edges(); c.ok(); c.advance()) {
      Edge2 e = c.edge();
      EdgeLayout2 l = graph.getEdgeLayout(e);
      if (keep == null || !keep.getBool(e)) {
        graph.setPath(e, new CoreYList());
      }
      l.setSourcePoint(port(sources, e));
      l.setTargetPoint(port(targets, e));
    }
  }

  private static ArrowStyle port(DataMap ports, Edge2 e) {
    Object p = ports == null ? null : ports.get(e);
    return p == null ? new ArrowStyle(0, 0) : (ArrowStyle) p;
  }
}
