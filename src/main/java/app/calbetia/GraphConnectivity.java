package app.calbetia;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.graph.Graph2;
import app.graph.Node2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds edges to a graph until it is connected or biconnected; self-loops count for nothing.
 */
public final class GraphConnectivity {
  private GraphConnectivity() {
  }

  /**
   * Joins the connected parts of the graph in a chain: the first node of each part (in graph
   * order) gets an edge from the first node of the part before it. Returns the new edges.
   */
  public static EdgeUpdate makeConnected(Graph2 graph) {
    EdgeUpdate added = new EdgeUpdate();
    Node2[] nodes = graph.getNodeArray();
    Map part = new HashMap();
    Node2 previous = null;
    for (int i = 0; i < nodes.length; i++) {
      if (part.containsKey(nodes[i])) {
        continue;
      }
      List queue = new ArrayList();
      queue.add(nodes[i]);
      part.put(nodes[i], nodes[i]);
      for (int j = 0; j < queue.size(); j++) {
        Node2 n = (Node2) queue.get(j);
        for (EdgeCursor ec = n.edges(); ec.ok(); ec.advance()) {
          Node2 m = ec.edge().opposite(n);
          if (!part.containsKey(m)) {
            part.put(m, nodes[i]);
            queue.add(m);
          }
        }
      }
      if (previous != null) {
        added.add(graph.createEdge(previous, nodes[i]));
      }
      previous = nodes[i];
    }
    return added;
  }

  /**
   * Makes the graph connected, then, while some node cuts it, joins a neighbour of that node in
   * each of its blocks to a neighbour in the next block. Returns all new edges. A graph of fewer
   * than three nodes is left connected only.
   */
  public static EdgeUpdate makeBiconnected(Graph2 graph) {
    EdgeUpdate added = makeConnected(graph);
    if (graph.nodeCount() < 3) {
      return added;
    }
    while (true) {
      Blocks blocks = new Blocks(graph);
      if (blocks.cutNode == null) {
        return added;
      }
      List around = (List) blocks.blocksAt.get(blocks.cutNode);
      for (int i = 0; i + 1 < around.size(); i++) {
        Node2 a = blocks.neighbourIn((Integer) around.get(i), blocks.cutNode);
        Node2 b = blocks.neighbourIn((Integer) around.get(i + 1), blocks.cutNode);
        added.add(graph.createEdge(a, b));
      }
    }
  }

  /**
   * The blocks (biconnected parts) of a connected graph by depth-first search, and the first
   * node found that lies in more than one block.
   */
  private static final class Blocks {
    final Map number = new HashMap();
    final Map low = new HashMap();
    final List stack = new ArrayList();
    final Map blockOf = new HashMap();
    final Map blocksAt = new HashMap();
    Node2 cutNode;
    int counter;
    int blockCount;

    Blocks(Graph2 graph) {
      Node2 start = graph.firstNode();
      if (start != null) {
        visit(start, null);
      }
      for (java.util.Iterator it = blocksAt.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry) it.next();
        if (((List) entry.getValue()).size() > 1 && (cutNode == null
            || ((Node2) entry.getKey()).index() < cutNode.index())) {
          cutNode = (Node2) entry.getKey();
        }
      }
    }

    private void visit(Node2 v, Edge2 via) {
      number.put(v, counter);
      low.put(v, counter);
      counter++;
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.advance()) {
        Edge2 e = ec.edge();
        Node2 w = e.opposite(v);
        if (e == via || w == v) {
          continue;
        }
        if (!number.containsKey(w)) {
          stack.add(e);
          visit(w, e);
          low.put(v, Math.min((Integer) low.get(v), (Integer) low.get(w)));
          if ((Integer) low.get(w) >= (Integer) number.get(v)) {
            Edge2 f;
            do {
              f = (Edge2) stack.remove(stack.size() - 1);
              blockOf.put(f, blockCount);
              note(f.source(), blockCount);
              note(f.target(), blockCount);
            } while (f != e);
            blockCount++;
          }
        } else if ((Integer) number.get(w) < (Integer) number.get(v)) {
          stack.add(e);
          low.put(v, Math.min((Integer) low.get(v), (Integer) number.get(w)));
        }
      }
    }

    private void note(Node2 n, int block) {
      List list = (List) blocksAt.get(n);
      if (list == null) {
        list = new ArrayList();
        blocksAt.put(n, list);
      }
      if (!list.contains(block)) {
        list.add(block);
      }
    }

    Node2 neighbourIn(int block, Node2 v) {
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.advance()) {
        Integer b = (Integer) blockOf.get(ec.edge());
        if (b != null && b == block && ec.edge().opposite(v) != v) {
          return ec.edge().opposite(v);
        }
      }
      throw new IllegalStateException("no neighbour in block");
    }
  }
}
