package app.layout.wrap;

import app.graph.DataMap;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.layout.CoreLayoutGraph;
import app.layout.NodeLayout2;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A wrapped layout run: the nodes flagged in the graph's {@link WrapKeys#WRAP_FLAG} map are pinned,
 * and {@link #finish} puts them back where they were when the run began.
 */
public class WrapState {
  private final CoreLayoutGraph layout;
  private final Map<Node2, double[]> pinned = new LinkedHashMap<>();

  public WrapState(CoreLayoutGraph layout) {
    this.layout = layout;
    DataMap flags = layout.getDataMap(WrapKeys.WRAP_FLAG);
    if (flags != null) {
      for (NodeCursor c = layout.nodes(); c.ok(); c.advance()) {
        if (flags.getBool(c.node())) {
          NodeLayout2 l = layout.getNodeLayout(c.node());
          pinned.put(c.node(), new double[]{l.getX(), l.getY()});
        }
      }
    }
  }

  public boolean isPinned(Node2 node) {
    return pinned.containsKey(node);
  }

  /**
   * Moves every node by the distance the first pinned node has moved away from its pinned place,
   * so that it stands there again with the others where they were beside it.
   */
  public void followPin() {
    if (pinned.isEmpty()) {
      return;
    }
    Map.Entry<Node2, double[]> first = pinned.entrySet().iterator().next();
    NodeLayout2 at = layout.getNodeLayout(first.getKey());
    double dx = first.getValue()[0] - at.getX();
    double dy = first.getValue()[1] - at.getY();
    for (NodeCursor c = layout.nodes(); c.ok(); c.advance()) {
      NodeLayout2 l = layout.getNodeLayout(c.node());
      layout.setLocation(c.node(), l.getX() + dx, l.getY() + dy);
    }
  }

  public void finish() {
    for (Map.Entry<Node2, double[]> e : pinned.entrySet()) {
      layout.setLocation(e.getKey(), e.getValue()[0], e.getValue()[1]);
    }
  }
}
