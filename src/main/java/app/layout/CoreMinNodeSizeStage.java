/*
 * Temporarily grows undersized nodes so the core layouter places them as if they were at least the
 * minimum size. It then shrinks them back around the centres the layout chose. Only nodes short in
 * width or height are recorded in sizes, and only those are restored. With no core layouter the
 * nodes are grown and shrunk in place.
 */
package app.layout;

import app.graph.Node2;
import app.graph.NodeCursor;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the core layouter with every node at least minWidth x minHeight (grown about its centre),
 * then gives the nodes their own sizes back, keeping the centres the core layouter chose.
 */
public class CoreMinNodeSizeStage implements CoreLayoutStage {
  private CoreLayouter core;
  private final double minWidth;
  private final double minHeight;

  public CoreMinNodeSizeStage(CoreLayouter core, double minWidth, double minHeight) {
    this.core = core;
    this.minWidth = minWidth;
    this.minHeight = minHeight;
  }

  public void setCoreLayouter(CoreLayouter layouter) {
    this.core = layouter;
  }

  public CoreLayouter getCoreLayouter() {
    return core;
  }

  public boolean canLayout(CoreLayoutGraph graph) {
    return core == null || core.canLayout(graph);
  }

  public void doLayout(CoreLayoutGraph graph) {
    Map sizes = new HashMap();
    for (NodeCursor c = graph.nodes(); c.ok(); c.advance()) {
      Node2 n = c.node();
      double w = graph.getWidth(n);
      double h = graph.getHeight(n);
      // A node short in one dimension keeps the other. For example, 10 by 50 with a 30 by 30
      // minimum becomes 30 by 50, and 10 by 50 is recorded.
      if (w < minWidth || h < minHeight) {
        sizes.put(n, new double[] {w, h});
        resize(graph, n, Math.max(w, minWidth), Math.max(h, minHeight));
      }
    }
    if (core != null) {
      core.doLayout(graph);
    }
    for (NodeCursor c = graph.nodes(); c.ok(); c.advance()) {
      double[] size = (double[]) sizes.get(c.node());
      if (size != null) {
        resize(graph, c.node(), size[0], size[1]);
      }
    }
  }

  private static void resize(CoreLayoutGraph graph, Node2 n, double w, double h) {
    // The centre is read before setSize because setCenter works from the new size. Reversing the
    // order would shift the node.
    double cx = graph.getCenterX(n);
    double cy = graph.getCenterY(n);
    graph.setSize(n, w, h);
    graph.setCenter(n, cx, cy);
  }
}
