package app.layout.sweep;

import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.Node2;
import app.layout.CoreLayoutGraph;
import app.layout.CoreLayouter;
import app.layout.NodeLayout2;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Removes overlaps of node boxes in one sweep along x: nodes are taken by their left side, and
 * each node that overlaps an earlier one is moved apart from it (the earlier nodes all moving back
 * by the same distance), then checked against the earlier ones again. The data under the key, if any,
 * is an edge map: two nodes joined by an edge flagged true may overlap.
 */
public class SweepStep implements CoreLayouter {
  private Object key;

  public void setKey(Object key) {
    this.key = key;
  }

  public boolean canLayout(CoreLayoutGraph graph) {
    return true;
  }

  /**
   * 1 sweeps along x, 2 along y.
   */
  byte axis() {
    return 1;
  }

  /**
   * The share of an overlap the later node moves; the earlier nodes move the rest back.
   */
  double share() {
    return 1.0;
  }

  public void doLayout(CoreLayoutGraph graph) {
    final boolean alongX = axis() != 2;
    DataMap allowed = key == null ? null : graph.getDataMap(key);
    List<Node2> nodes = new ArrayList<>();
    for (Object n : graph.getNodeArray()) {
      nodes.add((Node2) n);
    }
    nodes.sort(Comparator.comparingDouble(n -> alongX ? graph.getNodeLayout(n).getX() : graph.getNodeLayout(n).getY()));
    for (int j = 1; j < nodes.size(); j++) {
      for (int i = 0; i < j; i++) {
        NodeLayout2 a = graph.getNodeLayout(nodes.get(i));
        NodeLayout2 b = graph.getNodeLayout(nodes.get(j));
        if (!overlap(a, b) || mayOverlap(allowed, nodes.get(i), nodes.get(j))) {
          continue;
        }
        double depth = alongX ? a.getX() + a.getWidth() - b.getX() : a.getY() + a.getHeight() - b.getY();
        double later = depth * share();
        if (alongX) {
          graph.setLocation(nodes.get(j), b.getX() + later, b.getY());
        } else {
          graph.setLocation(nodes.get(j), b.getX(), b.getY() + later);
        }
        // the earlier nodes move back together, so none of them comes to overlap another
        for (int k = 0; k < j; k++) {
          NodeLayout2 earlier = graph.getNodeLayout(nodes.get(k));
          if (alongX) {
            graph.setLocation(nodes.get(k), earlier.getX() - (depth - later), earlier.getY());
          } else {
            graph.setLocation(nodes.get(k), earlier.getX(), earlier.getY() - (depth - later));
          }
        }
        // the move may have pushed it onto an earlier node already checked
        i = -1;
      }
    }
  }

  private static boolean overlap(NodeLayout2 a, NodeLayout2 b) {
    return a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
        && a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight();
  }

  private static boolean mayOverlap(DataMap allowed, Node2 a, Node2 b) {
    if (allowed == null) {
      return false;
    }
    Edge2 e = a.findEdge(b);
    return e != null && allowed.getBool(e);
  }
}
