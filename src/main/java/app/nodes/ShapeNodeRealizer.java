package app.nodes;

/**
 * A node realizer kind; painters and decorators are registered per kind.
 */
public class ShapeNodeRealizer extends NodeContext {
  public ShapeNodeRealizer() {
  }

  public ShapeNodeRealizer(GraphObject o) {
    super(o);
  }

  public GraphObject createCopy(GraphObject context) {
    return new ShapeNodeRealizer(context);
  }
}
