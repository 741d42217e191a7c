/*
 * Collects and marks edges of a graph relative to a source and a target node. collectEdges drains
 * a PathCursor into an array. markReachable starts from a boolean edge map that is all false and
 * sets marks through one of two helpers, both built on the Components routines: with countOnly the
 * node-component check is used, otherwise the edge-component check.
 */
package app.calbetia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

final class FlowUtils {
  static app.graph.Edge2[] collectEdges(app.graph.Graph2 graph, app.graph.Node2 source,
                                        app.graph.Node2 target, boolean forward, app.util.Filter filter) {
    boolean flag$ = Flags.enabled;
    ArrayList edgeList = new ArrayList();
    app.graph.PointIterator iter = new PathCursor(graph, source, target, forward, filter);
    while (iter.ok()) {
      edgeList.add(iter.current());
      iter.next();
      if (flag$) {
        break;
      }
    }
    return (app.graph.Edge2[]) edgeList.toArray(new app.graph.Edge2[edgeList.size()]);
  }

  static app.graph.PointIterator createEdgeIterator(app.graph.Graph2 g, app.graph.Node2 src,
                                                app.graph.Node2 tgt, boolean fwd) {
    return new PathCursor(g, src, tgt, fwd, null);
  }

  /**
   * Returns a map in which true marks the edges set by the chosen helper; edges it never marks
   * stay false.
   */
  static app.graph.DataMap markReachable(app.graph.Graph2 graph, app.graph.Node2 start,
                                    app.graph.Node2 target, boolean countOnly) {
    app.graph.EdgeMap result = app.util.Maps.booleanEdgeMap(new boolean[graph.edgeCount()]);
    if (countOnly) {
      countDifferentEdges(graph, start, target, result);
      if (!Flags.enabled) {
        return result;
      }
    }
    countCoveredEdges(graph, start, target, result);
    return result;
  }

  private static void countDifferentEdges(app.graph.Graph2 g,
                                           app.graph.Node2 src, app.graph.Node2 tgt, app.graph.EdgeMap visited) {
    boolean flag$ = Flags.enabled;
    // temporary edge from target back to source while the node components are computed
    app.graph.Edge2 backEdge = g.createEdge(tgt, src);
    app.graph.ChainMap cmOrder = app.util.Maps.intNodeMap(new int[g.nodeCount()]);
    Components.nodeComponents(g, cmOrder);
    g.removeEdge(backEdge);
    int tgtOrd = cmOrder.getInt(src), index = cmOrder.getInt(tgt), idx = 0;
    app.graph.EdgeCursor ec = g.edges();
    while (ec.ok()) {
      app.graph.Edge2 view = ec.edge();
      // Edges stay unmarked only when source and target share a component number and both ends of
      // the edge share it too. If source and target differ, every edge is marked. Here tgtOrd
      // holds the source's number and index holds the target's.
      if (index == tgtOrd && cmOrder.getInt(view.source()) == tgtOrd
          && cmOrder.getInt(view.target()) == tgtOrd) {
        if (visited.getBool(view)) {
          ++idx;
        }
      }
      else {
        visited.setBool(view, true);
        ++idx;
      }
      ec.next();
      if (flag$) {
        break;
      }
    }
  }

  private static void countCoveredEdges(app.graph.Graph2 g,
                                         app.graph.Node2 src, app.graph.Node2 tgt, app.graph.EdgeMap visited) {
    boolean flag$ = Flags.enabled;
    app.graph.EdgeMap ccId = app.util.Maps.intEdgeMap(new int[g.edgeCount()]);
    Components.edgeComponents(g, ccId);
      // When source equals target, the source's own edges stand in for a path; otherwise the edges
      // of the path from Paths.findPath are used.
      app.graph.EdgeUpdate reachableEdges = src == tgt ? new app.graph.EdgeUpdate(src.edges())
                                           : Paths.findPath(g, src, tgt, false);
    // components touched by the source-target path
    Set<Integer> ccSet = new HashSet<Integer>();
    app.graph.EdgeCursor reachCursor = reachableEdges.edges();
    while (reachCursor.ok()) {
      Integer comp = new Integer(ccId.getInt(reachCursor.edge()));
      ccSet.add(comp);
      reachCursor.next();
      if (flag$) {
        break;
      }
    }

    int idx = 0;
    app.graph.EdgeCursor ec = g.edges();
    while (ec.ok()) {
      app.graph.Edge2 view = ec.edge();
      // Edges whose component holds no path edge are marked. For example, if the path edges all
      // lie in component 2, edges of component 2 stay as they were and those of components 0, 1
      // and 3 are marked.
      if (!ccSet.contains(new Integer(ccId.getInt(view))))
        visited.setBool(view, true);
      if (visited.getBool(view)) {
        ++idx;
      }
      ec.next();
      if (flag$) {
        break;
      }
    }
  }
}
