package app.treeview;

import app.graph.Graph2;

/**
 * A change of a graph hierarchy: its type (0 inserted, 1 removed, 2 changed, 3 and 8 moved,
 * 4 refreshed, 10 and 11 batch open and close), the graph it happened in and what it concerns.
 */
public class GraphChangeEvent {
  private final Object source;
  private final byte changeType;
  private final Graph2 container;
  private final Object payload;

  public GraphChangeEvent(Object source, byte changeType, Graph2 container, Object payload) {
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

  public Graph2 getContainer() {
    return container;
  }

  public Object getPayload() {
    return payload;
  }
}
