package app.graph;

import java.util.Collection;

/**
 * A list of nodes.
 */
public class NodeList extends CoreYList {
  private Object owner;

  public NodeList() {
  }

  public NodeList(Node2 n) {
    addLast(n);
  }

  public NodeList(NodeCursor c) {
    super(c);
  }

  public NodeList(Node2[] nodes) {
    super(nodes);
  }

  public NodeList(Collection c) {
    super(c);
  }

  public NodeCursor cursor() {
    return new ListCursor.Nodes(this);
  }

  public NodeCursor nodes() {
    return cursor();
  }

  public Node2 firstNode() {
    return (Node2) first();
  }

  public Node2 lastNode() {
    return (Node2) last();
  }

  public Node2 popNode() {
    return (Node2) pop();
  }

  /**
   * The owner given to the list, else the graph of the first node, or null for an empty list.
   */
  public Object getOwner() {
    return owner != null ? owner : isEmpty() ? null : firstNode().getGraph();
  }

  public void setOwner(Object owner) {
    this.owner = owner;
  }
}
