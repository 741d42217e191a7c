package routing.sweep;

import app.graph.CoreYList;
import app.graph.Edge2;
import app.graph.HullNode;

/**
 * Keeps the edges waiting to be routed, in a list whose cells route cursors hold.
 */
class EdgeRouter {
  private final CoreYList pending = new CoreYList();

  /**
   * The cell of the edge in the pending list; the edge is added when it is not there.
   */
  HullNode hullFor(Edge2 edge) {
    HullNode cell = pending.findCell(edge);
    return cell != null ? cell : pending.addLast(edge);
  }

  /**
   * The edge of the cell is routed: the cell leaves the pending list.
   */
  void flush(HullNode cell) {
    if (cell != null && cell.getList() == pending) {
      pending.remove(cell);
    }
  }

  CoreYList getPending() {
    return pending;
  }
}
