package app.nodes;

/**
 * A node realizer kind; painters and decorators are registered per kind.
 */
public class RoundRectNodeRealizer extends NodeContext {
  public RoundRectNodeRealizer() {
  }

  public RoundRectNodeRealizer(GraphObject o) {
    super(o);
  }

  public GraphObject createCopy(GraphObject context) {
    return new RoundRectNodeRealizer(context);
  }
}
