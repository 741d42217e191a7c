package app.nodes;

/**
 * A node realizer kind; painters and decorators are registered per kind.
 */
public class CompositeNodeRealizer extends NodeContext {
  public CompositeNodeRealizer() {
  }

  public CompositeNodeRealizer(GraphObject o) {
    super(o);
  }

  public GraphObject createCopy(GraphObject context) {
    return new CompositeNodeRealizer(context);
  }
}
