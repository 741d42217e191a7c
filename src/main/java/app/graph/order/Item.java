package app.graph.order;

/**
 * An entry of a hierarchy or of a group set.
 */
public interface Item {
  boolean isLeaf();
}
