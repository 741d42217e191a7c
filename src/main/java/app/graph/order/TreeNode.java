package app.graph.order;

/**
 * An item with a parent (null for the root).
 */
public interface TreeNode extends Item {
  TreeNode parent();
}
