package app.nodes;

/**
 * A node realizer kind; painters and decorators are registered per kind.
 */
public class GenericNodeRealizer extends NodeContext {
  public GenericNodeRealizer() {
  }

  public GenericNodeRealizer(GraphObject o) {
    super(o);
  }

  public GraphObject createCopy(GraphObject context) {
    return new GenericNodeRealizer(context);
  }
}
