/*
 * Numbers the components of a graph: the strongly connected parts of its nodes, by a recursive
 * depth-first search along edge direction, and the biconnected parts of its edges, by a search
 * over edges in either direction. Both searches index their arrays by node index, so indices must
 * run from 0 to below the node count; numbers go into the given map and the count is returned.
 */
package app.calbetia;

import app.graph.ChainMap;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import java.util.ArrayList;

/**
 * Component numbers of nodes and edges.
 */
final class Components {
  private Components() {
  }

  /**
   * Numbers the strongly connected components from 0 and stores each node's number; returns the
   * count.
   */
  static int nodeComponents(Graph2 g, ChainMap comp) {
    int n = g.nodeCount();
    int[] low = new int[n];
    int[] num = new int[n];
    boolean[] onStack = new boolean[n];
    ArrayList stack = new ArrayList();
    // counters[0] is the last visit number handed out, so the first node gets 1 and 0 marks
    // unvisited; counters[1] is the next component number and ends as the count.
    int[] counters = new int[2];
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.advance()) {
      if (num[nc.node().index()] == 0) {
        strong(nc.node(), low, num, onStack, stack, counters, comp);
      }
    }
    return counters[1];
  }

  private static void strong(Node2 v, int[] low, int[] num, boolean[] onStack, ArrayList stack,
                             int[] counters, ChainMap comp) {
    int vi = v.index();
    num[vi] = low[vi] = ++counters[0];
    stack.add(v);
    onStack[vi] = true;
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.advance()) {
      Node2 w = ec.edge().target();
      int wi = w.index();
      if (num[wi] == 0) {
        strong(w, low, num, onStack, stack, counters, comp);
        low[vi] = Math.min(low[vi], low[wi]);
      } else if (onStack[wi]) {
        // Only nodes still on the stack lower low; a node already closed into an earlier component
        // must not pull v into it.
        low[vi] = Math.min(low[vi], num[wi]);
      }
    }
    // Nothing below v reaches higher than v, so v roots a component made of every node pushed from
    // v onward.
    if (low[vi] == num[vi]) {
      Node2 w;
      do {
        w = (Node2) stack.remove(stack.size() - 1);
        onStack[w.index()] = false;
        comp.setInt(w, counters[1]);
      } while (w != v);
      counters[1]++;
    }
  }

  /**
   * Numbers the biconnected components of the graph, seen undirected, from 0 and stores each
   * edge's number; a self-loop is a component of its own. Returns the count.
   */
  static int edgeComponents(Graph2 g, EdgeMap comp) {
    int n = g.nodeCount();
    int[] low = new int[n];
    int[] num = new int[n];
    int[] counters = new int[2];
    ArrayList stack = new ArrayList();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.advance()) {
      if (num[nc.node().index()] == 0) {
        biconnected(nc.node(), null, low, num, stack, counters, comp);
      }
    }
    // Self-loops are skipped during the search, so each is numbered here after every block.
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.advance()) {
      if (ec.edge().isSelfLoop()) {
        comp.setInt(ec.edge(), counters[1]++);
      }
    }
    return counters[1];
  }

  private static void biconnected(Node2 v, Edge2 via, int[] low, int[] num, ArrayList stack,
                                  int[] counters, EdgeMap comp) {
    int vi = v.index();
    num[vi] = low[vi] = ++counters[0];
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.advance()) {
      Edge2 e = ec.edge();
      if (e == via || e.isSelfLoop()) {
        continue;
      }
      Node2 w = e.opposite(v);
      int wi = w.index();
      if (num[wi] == 0) {
        stack.add(e);
        biconnected(w, e, low, num, stack, counters, comp);
        low[vi] = Math.min(low[vi], low[wi]);
        // No node below w reaches above v, so the edges pushed from e onward form one block.
        if (low[wi] >= num[vi]) {
          Edge2 f;
          do {
            f = (Edge2) stack.remove(stack.size() - 1);
            comp.setInt(f, counters[1]);
          } while (f != e);
          counters[1]++;
        }
      } else if (num[wi] < num[vi]) {
        stack.add(e);
        low[vi] = Math.min(low[vi], num[wi]);
      }
    }
  }
}
