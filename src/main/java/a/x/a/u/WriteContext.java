package a.x.a.u;

/**
 * The state of one write: the graph being written.
 */
public class WriteContext {
  private final Object graph;

  public WriteContext(Object graph) {
    this.graph = graph;
  }

  public Object getGraph() {
    return graph;
  }
}
