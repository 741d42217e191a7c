package app.graph;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A set of nodes that keeps the order they were added in.
 */
public class NodeSet {
  private final LinkedHashSet nodes = new LinkedHashSet();

  public boolean add(Node2 n) {
    return nodes.add(n);
  }

  public boolean contains(Node2 n) {
    return nodes.contains(n);
  }

  public int size() {
    return nodes.size();
  }

  public Iterator iterator() {
    return nodes.iterator();
  }
}
