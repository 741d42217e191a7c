package routing.sweep;

import app.layout.CoreLayoutGraph;
import app.layout.EdgeLayout2;
import java.util.Comparator;

/**
 * Orders edges by the length of their route in the graph's layout, shortest first (longest first
 * when the options say descending).
 */
class SortComparator implements Comparator {
  private final CoreLayoutGraph space;
  private final SweepFlags options;

  SortComparator(CoreLayoutGraph space, SweepFlags options) {
    this.space = space;
    this.options = options;
  }

  private double length(app.graph.Edge2 e) {
    EdgeLayout2 l = space.getEdgeLayout(e);
    double sum = 0;
    for (int i = 1; i < l.pointCount(); i++) {
      sum += l.getPoint(i - 1).distanceTo(l.getPoint(i));
    }
    return sum;
  }

  public int compare(Object a, Object b) {
    int c = Geometry.compare(length((app.graph.Edge2) a), length((app.graph.Edge2) b));
    return options != null && options.descending ? -c : c;
  }
}
