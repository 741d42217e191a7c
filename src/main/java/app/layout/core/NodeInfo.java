package app.layout.core;

/**
 * Base of the per-node state that layout and reduction passes keep.
 */
public class NodeInfo {
  public NodeInfo() {
  }
}
