package app.layout.planar.decomposition.tree;

/**
 * A component tree node that stands for a graph node.
 */
public interface ComponentNode extends TreeNode {
  app.graph.Node2 getNode();

  /**
   * Taken out of its tree.
   */
  boolean isRemoved();

  /**
   * Kept as it is by the passes that reorder the edges around nodes.
   */
  boolean isFixed();
}
