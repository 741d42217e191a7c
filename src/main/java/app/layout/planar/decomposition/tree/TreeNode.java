package app.layout.planar.decomposition.tree;

/**
 * A node of a component tree, with its parent (null at the root).
 */
public interface TreeNode {
  TreeNode parent();
}
