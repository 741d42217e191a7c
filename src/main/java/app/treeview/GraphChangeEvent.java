package app.treeview;

/**
 * A change of a graph hierarchy: its type (0 inserted, 1 removed, 2 changed, 3 and 8 moved,
 * 4 refreshed, 10 and 11 batch open and close), the graph it happened in (for a move, the tree
 * parent the nodes left) and what it concerns.
 */
public class GraphChangeEvent {
  private final Object source;
  private final byte changeType;
  private final Object container;
  private final Object payload;

  public GraphChangeEvent(Object source, byte changeType, Object container, Object payload) {
    this.source = source;
    this.changeType = changeType;
    this.container = container;
    this.payload = payload;
  }

  public Object getSource() {
    return source;
  }

  public byte getChangeType() {
    return changeType;
  }

  public Object getContainer() {
    return container;
  }

  public Object getPayload() {
    return payload;
  }
}
