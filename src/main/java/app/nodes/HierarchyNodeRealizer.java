package app.nodes;

/**
 * A node realizer kind; painters and decorators are registered per kind.
 */
public class HierarchyNodeRealizer extends NodeContext {
  public HierarchyNodeRealizer() {
  }

  public HierarchyNodeRealizer(GraphObject o) {
    super(o);
  }

  public GraphObject createCopy(GraphObject context) {
    return new HierarchyNodeRealizer(context);
  }
}
