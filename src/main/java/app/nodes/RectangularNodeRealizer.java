package app.nodes;

/**
 * A node realizer kind; painters and decorators are registered per kind.
 */
public class RectangularNodeRealizer extends NodeContext {
  public RectangularNodeRealizer() {
  }

  public RectangularNodeRealizer(GraphObject o) {
    super(o);
  }

  public GraphObject createCopy(GraphObject context) {
    return new RectangularNodeRealizer(context);
  }
}
