package a.x.a.input;

/**
 * The state of one read: the graph being read into.
 */
public class ParseContext {
  private final Object graph;

  public ParseContext(Object graph) {
    this.graph = graph;
  }

  public Object getGraph() {
    return graph;
  }
}
