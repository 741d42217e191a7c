package app.nodes;

import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeList;

import java.util.BitSet;
import java.util.LinkedList;

/**
 * Depth-first search over the edges of each node (both directions): a node found through an edge
 * is walked before the rest of the edges of the node it was found from. visited marks the nodes
 * whose edges are all walked.
 */
class GraphSearch {
  final LinkedList pending = new LinkedList();
  final BitSet visited = new BitSet();
  private final BitSet found = new BitSet();
  private final NodeList order = new NodeList();

  /**
   * The nodes reachable from the start, in the order they are found.
   */
  NodeList search(Node2 start) {
    Graph2 g = start.getGraph();
    found.set(start.getIndex());
    order.add(start);
    LinkedList iterators = new LinkedList();
    LinkedList nodes = new LinkedList();
    iterators.addFirst(new NodeIterator(this, start));
    nodes.addFirst(start);
    while (!iterators.isEmpty()) {
      boolean done = ((PeekIterator) iterators.getFirst()).advance();
      if (!pending.isEmpty()) {
        Node2 next = (Node2) pending.removeFirst();
        iterators.addFirst(new NodeIterator(this, next));
        nodes.addFirst(next);
      } else if (done) {
        iterators.removeFirst();
        visited.set(((Node2) nodes.removeFirst()).getIndex());
      }
    }
    return order;
  }

  /**
   * Queues the far end of the edge when it is new.
   */
  void process(Edge2 edge) {
    Node2[] ends = {edge.getSource(), edge.getTarget()};
    for (int i = 0; i < 2; i++) {
      if (!found.get(ends[i].getIndex())) {
        found.set(ends[i].getIndex());
        order.add(ends[i]);
        pending.add(ends[i]);
      }
    }
  }
}
