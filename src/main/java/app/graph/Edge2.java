package app.graph;

/**
 * A directed edge of a {@link Graph2}.
 */
public class Edge2 {
  Graph2 graph;
  Node2 source;
  Node2 target;
  int index;

  Edge2(Graph2 graph, Node2 source, Node2 target) {
    this.graph = graph;
    this.source = source;
    this.target = target;
  }

  public Node2 source() {
    return source;
  }

  public Node2 target() {
    return target;
  }

  public Node2 getSource() {
    return source;
  }

  public Node2 getTarget() {
    return target;
  }

  public Node2 getSourceNode() {
    return source;
  }

  public Node2 getTargetNode() {
    return target;
  }

  /**
   * The node the edge points at (its target).
   */
  public Node2 head() {
    return target;
  }

  /**
   * The node the edge starts at (its source).
   */
  public Node2 tail() {
    return source;
  }

  public Node2 opposite(Node2 n) {
    if (n == source) {
      return target;
    }
    if (n == target) {
      return source;
    }
    throw new IllegalArgumentException("node is not an end of this edge");
  }

  /**
   * The position of this edge among its graph's edges; it changes when edges are removed.
   */
  public int index() {
    return index;
  }

  public int getId() {
    return index;
  }

  public boolean isSelfLoop() {
    return source == target;
  }

  /**
   * The graph this edge is in, or null while it is removed or hidden.
   */
  public Graph2 getGraph() {
    return graph;
  }

  public Edge2 nextOutEdge() {
    return source.after(source.outs, this);
  }

  public Edge2 prevOutEdge() {
    return source.before(source.outs, this);
  }

  public String toString() {
    return "[" + source + "->" + target + "]";
  }

  private boolean flagged;

  /**
   * A mark a search may set on an edge; it starts off.
   */
  public boolean isFlagged() {
    return flagged;
  }

  public void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }

  /**
   * The next edge leaving the same source, as nextOutEdge; null after the last.
   */
  public Edge2 nextEdge() {
    return nextOutEdge();
  }
}
