package app.calbetia;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.graph.Graph2;
import app.graph.Node2;
import java.util.PriorityQueue;

/**
 * Shortest paths with non-negative edge costs (Dijkstra). Cost arrays are indexed by edge index;
 * predecessor arrays by node index.
 */
public final class ShortestPaths {
  private ShortestPaths() {
  }

  /**
   * A cost of 1 for every edge.
   */
  public static double[] unitCosts(Graph2 g) {
    double[] costs = new double[g.edgeCount()];
    java.util.Arrays.fill(costs, 1);
    return costs;
  }

  /**
   * The edges of a cheapest path from source to target, in order; null when target cannot be
   * reached. When directed is false, edges are used in both directions.
   */
  public static EdgeUpdate findPath(Graph2 g, Node2 source, Node2 target, boolean directed,
                                    double[] costs) {
    Edge2[] pred = new Edge2[g.nodeCount()];
    if (Double.isInfinite(pathCost(g, source, target, directed, costs, pred))) {
      return null;
    }
    return edgesFromPredecessors(source, target, pred);
  }

  /**
   * The cost of a cheapest path from source to target (infinity when there is none). pred receives
   * for each reached node the edge it was reached by.
   */
  public static double pathCost(Graph2 g, Node2 source, Node2 target, boolean directed,
                                double[] costs, Edge2[] pred) {
    double[] dist = new double[g.nodeCount()];
    java.util.Arrays.fill(dist, Double.POSITIVE_INFINITY);
    boolean[] done = new boolean[g.nodeCount()];
    dist[source.index()] = 0;
    Node2[] nodes = g.getNodeArray();
    // entries are {distance when queued, node index}
    PriorityQueue queue = new PriorityQueue((a, b) -> Double.compare(((double[]) a)[0], ((double[]) b)[0]));
    queue.add(new double[] {0, source.index()});
    while (!queue.isEmpty()) {
      Node2 n = nodes[(int) ((double[]) queue.poll())[1]];
      if (done[n.index()]) {
        continue;
      }
      done[n.index()] = true;
      if (n == target) {
        break;
      }
      for (EdgeCursor ec = directed ? n.outEdges() : n.edges(); ec.ok(); ec.advance()) {
        Edge2 e = ec.edge();
        Node2 m = e.opposite(n);
        double d = dist[n.index()] + costs[e.index()];
        if (d < dist[m.index()]) {
          dist[m.index()] = d;
          pred[m.index()] = e;
          queue.add(new double[] {d, m.index()});
        }
      }
    }
    return dist[target.index()];
  }

  /**
   * Follows the predecessor edges back from target to source and returns them in path order.
   */
  public static EdgeUpdate edgesFromPredecessors(Node2 source, Node2 target, Edge2[] pred) {
    EdgeUpdate path = new EdgeUpdate();
    for (Node2 n = target; n != source; ) {
      Edge2 e = pred[n.index()];
      path.addFirst(e);
      n = e.opposite(n);
    }
    return path;
  }
}
