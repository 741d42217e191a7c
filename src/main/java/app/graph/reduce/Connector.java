package app.graph.reduce;

import app.graph.EdgeUpdate;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.util.GraphHider;
import java.util.HashSet;
import java.util.Set;

/**
 * Adds edges to a grouped graph so that, inside every group of a hierarchy, the children are
 * connected (mode 0) or biconnected (mode 1) by the edges between them; an edge between deeper
 * nodes counts for the children above its ends. The added edges join siblings of the hierarchy
 * and are listed by {@link #connect}.
 */
public class Connector {
  public static final int CONNECTED = 0;
  public static final int BICONNECTED = 1;

  private final Graph2 graph;
  private final int mode;
  private final EdgeUpdate connections = new EdgeUpdate();

  public Connector(Graph2 graph, int mode) {
    this.graph = graph;
    this.mode = mode;
  }

  static Graph2 graphOf(Connector c) {
    return c.graph;
  }

  static int modeOf(Connector c) {
    return c.mode;
  }

  static EdgeUpdate connectionsOf(Connector c) {
    return c.connections;
  }

  /**
   * Visits the groups of the hierarchy top down. While a group is visited only its item's node
   * and its children are shown, and of the edges only those between its children. Afterwards every
   * group is open, as {@link Partitioner} leaves it: the inner items' nodes are hidden and the
   * original edges shown again, with the added edges among them.
   */
  public EdgeUpdate connect(app.graph.order.Hierarchy hierarchy) {
    Sweeper sweeper = new Sweeper(graph, hierarchy);
    sweeper.mergeParallel();
    sweeper.reduceEdges();
    sweeper.attachAll();

    ConnectionOpener opener = new ConnectionOpener(this, new OpenerAccess());
    java.util.List items = new java.util.ArrayList();
    items.add(hierarchy.root());
    for (int i = 0; i < items.size(); i++) {
      app.graph.order.TreeItem g = (app.graph.order.TreeItem) items.get(i);
      if (g.isLeaf()) {
        continue;
      }
      Set keep = new HashSet();
      keep.add(g.node());
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
        app.graph.order.TreeItem item = hierarchy.itemOf(nc.node());
        if (item != null && item.parent() == g) {
          keep.add(nc.node());
          items.add(item);
        }
      }
      GraphHider hider = new GraphHider(graph);
      Node2[] shown = graph.getNodeArray();
      for (int k = 0; k < shown.length; k++) {
        if (!keep.contains(shown[k])) {
          hider.hide(shown[k]);
        }
      }
      NodeBucket bucket = (NodeBucket) sweeper.nodes.groupOf(g);
      opener.visit(bucket);
      bucket.setDone(true);
      hider.unhideAll();
    }

    sweeper.detachAll();
    sweeper.removeEdges();
    sweeper.commit();
    return connections;
  }
}
