package app.graph.order;

/**
 * An item with a parent (null for the root).
 */
public interface TreeNode extends Item, app.layout.planar.decomposition.tree.TreeNode {
  TreeNode parent();
}
