package app.treeview;

/**
 * A hierarchy change sent by a NodePainterRegistry.
 */
public class TreeChange extends GraphChangeEvent {
  public TreeChange(NodePainterRegistry registry, byte changeType, Object container, Object payload) {
    super(registry, changeType, container, payload);
  }
}
