package app.calbetia;

import app.graph.Edge2;
import app.graph.Node2;

/**
 * Special-purpose unbounded stack whose entries consist of a node, an edge, a type and
 * a value, and that supports adding, top viewing, and removal. This stack automatically
 * increases the capacity of its arrays as entries are added.
 */
final class NodeStack {
  Node2[] nodes;
  Edge2[] edges;
  int[] values;
  byte[] types;
  int top;

  NodeStack(final int initialCapacity) {
    super();
    // top is the index of the last entry, and -1 means empty.
    top = -1;
    values = new int[initialCapacity];
    edges = new Edge2[initialCapacity];
    types = new byte[initialCapacity];
    nodes = new Node2[initialCapacity];
  }

  final boolean isEmpty() {
    return top < 0;
  }

  /**
   * This needs a non-empty stack. The slot is not cleared, so its node and edge stay referenced
   * until overwritten.
   */
  final void pop() {
    --top;
  }

  /**
   * The top accessors need a non-empty stack; on an empty one they index -1 and throw.
   */
  final Node2 topNode() {
    return nodes[top];
  }

  final Edge2 topEdge() {
    return edges[top];
  }

  final byte topType() {
    return types[top];
  }

  final int topValue() {
    return values[top];
  }

  /**
   * Returns the pushed value so a caller can push and use it in one expression.
   */
  final int push(final Node2 node2, final Edge2 edge2, final byte type, final int value) {
    ++top;

    if (top == nodes.length) {
      // array size already reached, create new larger node array
      final int newCapacity = (top + 1) * 2;
      final Node2[] newNodes = new Node2[newCapacity];
      System.arraycopy(nodes, 0, newNodes, 0, nodes.length);
    	this.nodes = newNodes;

      // next create new larger array for edges
      final Edge2[] newEdges = new Edge2[newCapacity];
      System.arraycopy(edges, 0, newEdges, 0, edges.length);
    	this.edges = newEdges;

      // now create new larger array for values
      final int[] newValues = new int[newCapacity];
      System.arraycopy(values, 0, newValues, 0, values.length);
      values = newValues;

      // finally, create new larger array for type values
      final byte[] newTypes = new byte[newCapacity];
      System.arraycopy(types, 0, newTypes, 0, types.length);
      types = newTypes;
    }

    nodes[top] = node2;
    edges[top] = edge2;
    types[top] = type;
    values[top] = value;

    return value;
  }

  /**
   * Keeps the node and value of the top entry; only edge and type change.
   */
  final void replaceTop(final Edge2 edge2, final byte type) {
    edges[top] = edge2;
    types[top] = type;
  }
}
