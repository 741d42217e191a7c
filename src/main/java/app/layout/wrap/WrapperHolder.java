/*
 * Runs a core layouter, then resizes group nodes so they enclose their members. The grouping is
 * read from the graph into a TreeWrapper after the core layouter has run. The root's descendant
 * list puts each group before its members, so walking it backwards from the last cell fits inner
 * groups first. Each outer box is then computed from inner boxes that are already fitted.
 */
package app.layout.wrap;

import app.graph.HullNode;
import app.graph.Node2;
import app.graph.NodeList;
import app.layout.CoreLayoutGraph;
import app.layout.CoreLayoutStage;
import app.layout.CoreLayouter;

import java.awt.geom.Rectangle2D;

/**
 * Runs its core layouter, then, when it has a group bounds calculator, fits every group node to
 * the nodes in it, innermost groups first (see TreeWrapper for the grouping).
 */
public class WrapperHolder implements CoreLayoutStage {
  private CoreLayouter coreLayouter;
  private GroupBoundsCalculator groupBoundsCalculator;

  public void setCoreLayouter(CoreLayouter layouter) {
    this.coreLayouter = layouter;
  }

  public CoreLayouter getCoreLayouter() {
    return coreLayouter;
  }

  public GroupBoundsCalculator getGroupBoundsCalculator() {
    return groupBoundsCalculator;
  }

  public void setGroupBoundsCalculator(GroupBoundsCalculator calculator) {
    this.groupBoundsCalculator = calculator;
  }

  public boolean canLayout(CoreLayoutGraph graph) {
    return coreLayouter != null && coreLayouter.canLayout(graph);
  }

  public void doLayout(CoreLayoutGraph graph) {
    // Used without a null check, so callers must run canLayout first.
    coreLayouter.doLayout(graph);
    if (groupBoundsCalculator == null) {
      return;
    }
    TreeWrapper tree = new TreeWrapper(graph);
    HullNode cell = tree.getDescendants(tree.getRoot()).lastCell();
    while (cell != null) {
      Node2 n = (Node2) cell.getValue();
      if (tree.isGroup(n)) {
        NodeList kids = tree.getChildren(n);
        Rectangle2D r = groupBoundsCalculator.calculateBounds(graph, n, kids);
        graph.setSize(n, r.getWidth(), r.getHeight());
        graph.setLocation(n, r.getX(), r.getY());
      }
      cell = cell.prev();
    }
    // Releases the wrapper's maps once the pass is done.
    tree.dispose();
  }
}
