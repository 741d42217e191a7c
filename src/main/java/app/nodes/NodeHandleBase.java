package app.nodes;

/**
 * A handle on a node that does something when activated.
 */
public abstract class NodeHandleBase {
  private final GraphObject node;
  private final HandleContext context;

  protected NodeHandleBase(GraphObject node, HandleContext context) {
    this.node = node;
    this.context = context;
  }

  public GraphObject getNode() {
    return node;
  }

  public HandleContext getContext() {
    return context;
  }

  public abstract void activate();
}
