package app.graph;

/**
 * A structural change of a graph: its type and the element or list it concerns.
 */
public class GraphEvent {
  private final Graph2 graph;
  private final byte type;
  private final Object data;

  public GraphEvent(Graph2 graph, byte type, Object data) {
    this.graph = graph;
    this.type = type;
    this.data = data;
  }

  public Graph2 getGraph() {
    return graph;
  }

  public byte getType() {
    return type;
  }

  public Object getData() {
    return data;
  }
}
